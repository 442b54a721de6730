/*
 * Seek bar listener with two kinds. Kind 0 forwards each progress value to a Function1 callback
 * and ignores touch tracking. Any other kind drives a VideoPlayerActivity: it flags user seeking
 * while the thumb is held, updates the position label only for user drags, and on release seeks
 * the player to the bar's progress and reschedules hiding the controls.
 */
package app.ui;

import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;

import com.cysara.changliao.R;
import com.cysara.changliao.VideoPlayerActivity;

import kotlin.jvm.functions.Function1;

public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final int kind;
    /**
     * Either a Function1 or a VideoPlayerActivity depending on kind; a mismatch throws
     * ClassCastException at the first callback.
     */
    public final Object target;

    public SeekBarListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    private final void ignoreFirstBar(SeekBar seekBar) {
    }

    private final void ignoreSecondBar(SeekBar seekBar) {
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (this.kind) {
            case 0:
                ((Function1) this.target).invoke(Integer.valueOf(progress));
                break;
            default:
                // Programmatic progress updates are skipped here, so the label follows only the
                // user's finger.
                if (fromUser) {
                    ((TextView) ((VideoPlayerActivity) this.target).findViewById(R.id.positionText)).setText(VideoPlayerActivity.Companion.formatTime(progress));
                    break;
                }
                break;
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        switch (this.kind) {
            case 0:
                break;
            default:
                ((VideoPlayerActivity) this.target).setUserSeeking(true);
                break;
        }
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        switch (this.kind) {
            case 0:
                break;
            default:
                VideoPlayerActivity videoPlayerActivity = (VideoPlayerActivity) this.target;
                videoPlayerActivity.setUserSeeking(false);
                ExoPlayer player = videoPlayerActivity.getPlayer();
                if (player != null) {
                    // Progress is used directly as the seek position, which ExoPlayer takes in
                    // milliseconds, so the bar's values must be in that unit.
                    player.seekTo(seekBar != null ? seekBar.getProgress() : 0L);
                }
                videoPlayerActivity.scheduleHideControls();
                break;
        }
    }
}
