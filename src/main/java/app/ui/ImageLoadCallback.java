package app.ui;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import coil.request.ErrorResult;
import coil.request.ImageRequest;
import coil.request.SuccessResult;

import com.cysara.changliao.ImagePreviewActivity;

/**
 * Both action codes behave the same: success hides loadingBar only, and an error hides progressBar
 * and shows a load-failure toast.
 */
public final class ImageLoadCallback implements ImageRequest.Listener {
    @Override public final void onStart(ImageRequest request) {
    }

    @Override public final void onCancel(ImageRequest request) {
    }

    @Override public final void onSuccess(ImageRequest request, SuccessResult result) {
        switch (this.action) {
            case 0: {
                this.loadingBar.setVisibility(View.GONE);
                break;
            }
            default: {
                this.loadingBar.setVisibility(View.GONE);
                break;
            }
        }
    }

    @Override public final void onError(ImageRequest request, ErrorResult result) {
        switch (this.action) {
            case 0: {
                this.progressBar.setVisibility(View.GONE);
                Toast.makeText(this.activity, "图片加载失败", Toast.LENGTH_SHORT).show();
                break;
            }
            default: {
                this.progressBar.setVisibility(View.GONE);
                Toast.makeText(this.activity, "图片加载失败", Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }

    public final int action;
    public final ImagePreviewActivity activity;
    public final ProgressBar loadingBar;
    public final ProgressBar progressBar;

    /**
     * The first bar argument becomes progressBar, hidden on error, and the third becomes loadingBar,
     * hidden on success. Swapping them swaps which bar each path hides.
     */
    public ImageLoadCallback(ProgressBar progressBar, ImagePreviewActivity imagePreviewActivity, ProgressBar loadingBar, int action) {
        this.action = action;
        this.progressBar = progressBar;
        this.activity = imagePreviewActivity;
        this.loadingBar = loadingBar;
    }
}
