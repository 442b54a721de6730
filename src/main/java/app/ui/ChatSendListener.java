/*
 * Sends the chat message when the keyboard's send action fires, and lets other editor actions pass
 * through.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.cysara.changliao.ChatActivity;

public final class ChatSendListener implements TextView.OnEditorActionListener {
    public final ChatActivity activity;

    public ChatSendListener(ChatActivity chatActivity) {
        this.activity = chatActivity;
    }

    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId != EditorInfo.IME_ACTION_SEND) {
            // Returning false leaves non-send actions to the default handling.
            return false;
        }
        this.activity.sendMessage();
        return true;
    }
}
