package app.ui;

import android.content.DialogInterface;

import androidx.lifecycle.LifecycleOwnerKt;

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
        CoroutineLauncher.launch(LifecycleOwnerKt.getLifecycleScope(groupManagePanel.getActivity()), null, new MuteAllAction(groupManagePanel, this.flag), 3);
    }
}
