/*
 * Handles clicks on the user detail screen, with the action set by mode. Mode 0 closes the screen,
 * and mode 1 launches UserActionTask. Mode 2 opens a remark-name dialog, and any other mode
 * launches ShareCardPicker. Coroutines run in the activity's lifecycle scope and stop when it is
 * destroyed.
 */
package app.ui;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.cysara.changliao.UserDetailActivity;

import androidx.lifecycle.LifecycleOwnerKt;

import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class UserDetailClickListener implements View.OnClickListener {
    public final int mode;
    public final UserDetailActivity activity;

    public UserDetailClickListener(UserDetailActivity userDetailActivity, int mode) {
        this.mode = mode;
        this.activity = userDetailActivity;
    }

    public final void onClick(View view) {
        UserDetailActivity userDetailActivity = this.activity;
        switch (this.mode) {
            case 0:
                userDetailActivity.finish();
                return;
            case 1:
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(userDetailActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new UserActionTask(userDetailActivity));
                return;
            case 2:
                // The remark dialog only opens for a positive user id; otherwise the tap does
                // nothing.
                if (userDetailActivity.getUserId() > 0) {
                    EditText editText = new EditText(userDetailActivity);
                    editText.setHint("输入备注名称");
                    // One line keeps the remark a single-line name.
                    editText.setMaxLines(1);
                    AlertDialog.Builder builder = new AlertDialog.Builder(userDetailActivity).setTitle("好友备注").setView(editText);
                    builder.setNegativeButton("取消", null);
                    // The save listener gets the EditText itself and reads its text when pressed;
                    // cancel just dismisses.
                    builder.setPositiveButton("保存", new ActionClickListener3(userDetailActivity, editText));
                    builder.show();
                    return;
                }
                return;
            default:
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(userDetailActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ShareCardPicker(userDetailActivity));
                return;
        }
    }
}
