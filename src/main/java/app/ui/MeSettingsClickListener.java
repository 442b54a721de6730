/*
 * Handles clicks on the settings screen. Mode 0 closes the activity, and any other mode shows a
 * logout confirmation. Only its confirm button, handled by DialogClickListener mode 4, acts;
 * cancel just dismisses.
 */
package app.ui;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.cysara.changliao.MeSettingsActivity;

public final class MeSettingsClickListener implements View.OnClickListener {
    public final int mode;
    public final MeSettingsActivity activity;

    public MeSettingsClickListener(MeSettingsActivity meSettingsActivity, int mode) {
        this.mode = mode;
        this.activity = meSettingsActivity;
    }

    public final void onClick(View view) {
        MeSettingsActivity meSettingsActivity = this.activity;
        switch (this.mode) {
            case 0:
                meSettingsActivity.finish();
                return;
            default:
                AlertDialog.Builder builder = new AlertDialog.Builder(meSettingsActivity).setTitle("退出登录");
                builder.setMessage("确定要退出当前账号吗？");
                builder.setNegativeButton("取消", null);
                // Mode 4 is the confirm handler used for this screen's logout.
                builder.setPositiveButton("退出", new DialogClickListener(4, meSettingsActivity));
                builder.show();
                return;
        }
    }
}
