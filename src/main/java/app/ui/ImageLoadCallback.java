package app.ui;

import android.widget.ProgressBar;
import android.widget.Toast;

import H2.j;
import H2.r_2;

import com.cysara.changliao.ImagePreviewActivity;

/**
 * Both action codes behave the same: n hides loadingBar only, and j hides progressBar and shows a
 * load-failure toast.
 */
public final class ImageLoadCallback implements j {
    @Override public final void n(r_2 result) {
        switch (this.action) {
            case 0: {
                this.loadingBar.setVisibility(8);
                break;
            }
            default: {
                this.loadingBar.setVisibility(8);
                break;
            }
        }
    }

    @Override public final void j() {
        switch (this.action) {
            case 0: {
                this.progressBar.setVisibility(8);
                Toast.makeText(this.activity, "图片加载失败", 0).show();
                break;
            }
            default: {
                this.progressBar.setVisibility(8);
                Toast.makeText(this.activity, "图片加载失败", 0).show();
                break;
            }
        }
    }

    public final int action;
    public final ImagePreviewActivity activity;
    public final ProgressBar loadingBar;
    public final ProgressBar progressBar;

    /**
     * The first bar argument becomes progressBar, hidden in j, and the third becomes loadingBar,
     * hidden in n. Swapping them swaps which bar each path hides.
     */
    public ImageLoadCallback(ProgressBar progressBar, ImagePreviewActivity imagePreviewActivity, ProgressBar progressBar2, int i) {
        this.action = i;
        this.progressBar = progressBar;
        this.activity = imagePreviewActivity;
        this.loadingBar = progressBar2;
    }
}
