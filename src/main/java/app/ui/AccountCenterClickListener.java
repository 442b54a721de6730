/*
 * Handles clicks on the account center screen, with the action picked by a mode fixed at
 * construction. Mode 0 closes the activity, and mode 1 opens the image picker. Mode 2 shows a
 * nickname editor prefilled from the current user, and any other mode asks to confirm logging out.
 * The dialogs hand their confirm step to other listeners that receive the activity.
 */
package app.ui;

import android.view.View;
import android.widget.EditText;

import app.model.UserInfo;

import androidx.appcompat.app.AlertDialog;

import com.cysara.changliao.AccountCenterActivity;

public final class AccountCenterClickListener implements View.OnClickListener {
    public final int mode;
    public final AccountCenterActivity activity;

    public AccountCenterClickListener(AccountCenterActivity accountCenterActivity, int mode) {
        this.mode = mode;
        this.activity = accountCenterActivity;
    }

    public final void onClick(View view) {
        AccountCenterActivity accountCenterActivity = this.activity;
        switch (this.mode) {
            case 0:
                accountCenterActivity.finish();
                return;
            case 1:
                accountCenterActivity.imagePicker.launch("image/*");
                return;
            case 2:
                EditText editText = new EditText(accountCenterActivity);
                UserInfo userInfo = accountCenterActivity.currentUser;
                String displayName;
                // fall back to the username, then to an empty name
                if (userInfo == null || (displayName = userInfo.getDisplayName()) == null) {
                    UserInfo currentUser = accountCenterActivity.currentUser;
                    // For example, a user with no display name but username "amy" gets "amy", and
                    // with no current user at all the field starts empty.
                    displayName = currentUser != null ? currentUser.getUsername() : null;
                    if (displayName == null) {
                        displayName = "";
                    }
                }
                editText.setText(displayName);
                // Places the cursor after the prefilled name so typing appends to it.
                editText.setSelection(editText.getText().length());
                editText.setHint("请输入昵称");
                AlertDialog.Builder builder = new AlertDialog.Builder(accountCenterActivity).setTitle("修改昵称").setView(editText);
                builder.setNegativeButton("取消", null);
                // The save listener gets the EditText itself, so it reads whatever text is in the
                // field when the button is pressed.
                builder.setPositiveButton("保存", new ActionClickListener3(0, editText, accountCenterActivity));
                builder.show();
                return;
            default:
                AlertDialog.Builder logoutBuilder = new AlertDialog.Builder(accountCenterActivity).setTitle("退出登录");
                logoutBuilder.setMessage("确定要退出当前账号吗？");
                // A null listener on the cancel button just dismisses the dialog.
                logoutBuilder.setNegativeButton("取消", null);
                // Logging out only happens through this confirm listener, never directly from the
                // click.
                logoutBuilder.setPositiveButton("退出", new DialogClickListener(0, accountCenterActivity));
                logoutBuilder.show();
                return;
        }
    }
}
