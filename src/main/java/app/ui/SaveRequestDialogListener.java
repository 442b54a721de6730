/*
 * Confirm handler that changes a member's admin role in a group. It captures the panel, the member
 * and whether to grant or revoke admin, then starts a SetAdminAction in the coroutine scope of the
 * panel's activity.
 */
package app.ui;

import android.content.DialogInterface;

import androidx.lifecycle.LifecycleOwnerKt;

import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import app.model.RoomProfileMember;

public final class SaveRequestDialogListener implements DialogInterface.OnClickListener {
    public final boolean makeAdmin;
    public final GroupManagePanel panel;
    public final RoomProfileMember member;

    /**
     * All three values are fixed at construction, so the action uses the member and choice present
     * when the dialog was built.
     */
    public SaveRequestDialogListener(GroupManagePanel groupManagePanel, RoomProfileMember roomProfileMember, boolean makeAdmin) {
        this.panel = groupManagePanel;
        this.member = roomProfileMember;
        this.makeAdmin = makeAdmin;
    }

    public final void onClick(DialogInterface dialogInterface, int which) {
        // The lifecycle scope ties the action to the activity, so it is cancelled when the
        // activity is destroyed.
        GroupManagePanel groupManagePanel = this.panel;
        // Launches SetAdminAction for the captured member and makeAdmin. Which button fired is not
        // checked.
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(groupManagePanel.getActivity()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SetAdminAction(groupManagePanel, this.member, this.makeAdmin));
    }
}
