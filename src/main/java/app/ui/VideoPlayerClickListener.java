/*
 * Click listener for VideoPlayerActivity controls: action 0 closes the player, action 1 toggles
 * control visibility, and action 2 and every other value toggle play and pause on the activity's
 * player.
 */
package app.ui;

import android.view.View;

import androidx.media3.exoplayer.ExoPlayer;

import com.cysara.changliao.VideoPlayerActivity;

public final class VideoPlayerClickListener implements View.OnClickListener {
    @Override public final void onClick(View view) {
        VideoPlayerActivity activity = this.activity;
        switch (this.action) {
            case 0: {
                activity.finish();
                break;
            }
            case 1: {
                activity.setControlsVisible(!activity.getControlsVisible());
                break;
            }
            case 2: {
                // With no player yet, the click does nothing, not even showing the controls.
                ExoPlayer player = activity.getPlayer();
                if (player != null) {
                    if (player.isPlaying()) {
                        player.pause();
                    } else {
                        player.play();
                    }
                    // Controls are forced visible after the toggle, so the new play state stays on
                    // screen.
                    activity.setControlsVisible(true);
                }
                break;
            }
            default: {
                // Same play/pause toggle as action 2, including the no-player case.
                ExoPlayer player = activity.getPlayer();
                if (player != null) {
                    if (player.isPlaying()) {
                        player.pause();
                    } else {
                        player.play();
                    }
                    activity.setControlsVisible(true);
                }
                break;
            }
        }
    }

    public final VideoPlayerActivity activity;
    public final int action;

    public VideoPlayerClickListener(VideoPlayerActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }
}
