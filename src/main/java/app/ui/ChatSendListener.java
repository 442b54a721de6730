package app.ui;

import android.view.KeyEvent;
import android.widget.TextView;

import com.cysara.changliao.ChatActivity;

public final class ChatSendListener implements TextView.OnEditorActionListener {
    public final ChatActivity activity;

    public ChatSendListener(ChatActivity chatActivity) {
        this.activity = chatActivity;
    }

    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        int ignored = ChatActivity.DEFAULT_FLAGS;
        // 4 is the IME send action
        if (actionId != 4) {
            // Other actions return false so the editor's default handling still runs.
            return false;
        }
        this.activity.sendMessage();
        // Returning true marks the send action as handled.
        return true;
    }
}
