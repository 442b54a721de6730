package app.ui;

import android.content.DialogInterface;

import coroutines.CoroutineLauncher;

import app.model.RoomProfileMember;

/**
 * Confirms a change for one member. Member and flag are fixed when the listener is built.
 */
public final class SaveRequestDialogListener implements DialogInterface.OnClickListener {
    public final boolean flag;
    public final GroupManagePanel host;
    public final RoomProfileMember request;

    public SaveRequestDialogListener(GroupManagePanel groupManagePanel, RoomProfileMember roomProfileMember, boolean flag) {
        this.host = groupManagePanel;
        this.request = roomProfileMember;
        this.flag = flag;
    }

    public final void onClick(DialogInterface dialogInterface, int which) {
        GroupManagePanel groupManagePanel = this.host;
        // Launches SetAdminAction for the captured member and flag. Which button fired is not
        // checked.
        CoroutineLauncher.launch(androidx.lifecycle.W_2.e(groupManagePanel.activity), null, new SetAdminAction(groupManagePanel, this.request, this.flag, null), 3);
    }
}
