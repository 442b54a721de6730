package app.ui;

import android.content.DialogInterface;

import androidx.lifecycle.LifecycleOwnerKt;

import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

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
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(groupManagePanel.getActivity()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SetAdminAction(groupManagePanel, this.request, this.flag));
    }
}
