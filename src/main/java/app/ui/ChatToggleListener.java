/*
 * On click, switches the chat's video mode to the opposite of the flag captured at construction;
 * true selects false.
 */
package app.ui;

import android.view.View;

import com.cysara.changliao.ChatActivity;

public final class ChatToggleListener implements View.OnClickListener {
    public final ChatActivity activity;
    public final boolean enabled;

    public ChatToggleListener(ChatActivity chatActivity, boolean enabled) {
        this.activity = chatActivity;
        this.enabled = enabled;
    }

    public final void onClick(View view) {
        this.activity.selectVideoMode(!this.enabled);
    }
}
