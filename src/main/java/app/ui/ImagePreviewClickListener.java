/*
 * Click listener for ImagePreviewActivity that finishes the activity on any click; cases 0, 1 and
 * default all call finish, so every action value behaves the same and the clicked view is not
 * read.
 */
package app.ui;

import android.app.Activity;
import android.view.View;

import com.cysara.changliao.ImagePreviewActivity;

public final class ImagePreviewClickListener implements android.view.View.OnClickListener {
    @Override public final void onClick(View view) {
        Activity activity = this.activity;
        switch (this.action) {
            case 0: {
                activity.finish();
                break;
            }
            case 1: {
                activity.finish();
                break;
            }
            default: {
                activity.finish();
                break;
            }
        }
    }

    public final ImagePreviewActivity activity;
    /**
     * Any int is accepted, since values other than 0 and 1 fall to the default branch.
     */
    public final int action;

    public ImagePreviewClickListener(ImagePreviewActivity imagePreviewActivity, int action) {
        this.action = action;
        this.activity = imagePreviewActivity;
    }
}
