/*
 * Lazy-value factory for the mention picker. Mode 0 builds a new ChatRepository bound to the
 * activity. Any other mode returns the screen density as a boxed Float.
 */
package app.ui;

import app.chat2.ChatRepository;

import com.cysara.changliao.MentionPickerActivity;

import kotlin.jvm.functions.Function0;

public final class MentionPickerLazyFactory implements Function0 {
    public final int mode;
    public final MentionPickerActivity activity;

    public MentionPickerLazyFactory(MentionPickerActivity mentionPickerActivity, int mode) {
        this.mode = mode;
        this.activity = mentionPickerActivity;
    }

    public final Object invoke() {
        switch (this.mode) {
            case 0:
                // Each invoke creates a fresh repository, so callers needing one instance should
                // cache the result.
                return new ChatRepository(this.activity);
            default:
                // Density is read from current resources at call time, for example 2.0 on a screen
                // with twice the baseline pixel density.
                return Float.valueOf(this.activity.getResources().getDisplayMetrics().density);
        }
    }
}
