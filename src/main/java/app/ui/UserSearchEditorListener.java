/*
 * Starts a user search when the keyboard's search action fires, passing the input's text as the
 * query.
 */
package app.ui;

import android.text.Editable;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.cysara.changliao.UserSearchActivity;

public final class UserSearchEditorListener implements TextView.OnEditorActionListener {
    public final UserSearchActivity activity;
    public final TextInputEditText input;

    public UserSearchEditorListener(UserSearchActivity userSearchActivity, TextInputEditText textInputEditText) {
        this.activity = userSearchActivity;
        this.input = textInputEditText;
    }

    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId != EditorInfo.IME_ACTION_SEARCH) {
            // Other editor actions are not consumed and fall through to default handling.
            return false;
        }
        Editable text = this.input.getText();
        // A null Editable becomes an empty query, so scheduleSearch never receives null.
        String query = text != null ? text.toString() : null;
        if (query == null) {
            query = "";
        }
        // The activity decides when the search actually runs.
        this.activity.scheduleSearch(query);
        return true;
    }
}
