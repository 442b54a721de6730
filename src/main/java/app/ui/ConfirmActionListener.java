package app.ui;

import android.content.DialogInterface;

import coroutines.CoroutineLauncher;

public final class ConfirmActionListener implements DialogInterface.OnClickListener {
    public final boolean flag;
    public final GroupManagePanel host;

    public ConfirmActionListener(GroupManagePanel groupManagePanel, boolean flag) {
        this.host = groupManagePanel;
        this.flag = flag;
    }

    public final void onClick(DialogInterface dialogInterface, int which) {
        GroupManagePanel groupManagePanel = this.host;
        // Launches MuteAllAction with the flag captured at creation. Which dialog button fired is
        // not checked.
        CoroutineLauncher.launch(androidx.lifecycle.W_2.e(groupManagePanel.activity), null, new MuteAllAction(groupManagePanel, this.flag, null), 3);
    }
}
