/*
 * Click handler shared by two lists, with the constructor used setting the mode. Mode 0 toggles a
 * friend's username in the chooser dialog's selection. Mode 1 passes a join request and the flag
 * to a Function2 taken from the adapter. Target and item are untyped so one class can carry either
 * pair.
 */
package app.ui;

import android.view.View;


import java.util.LinkedHashSet;

import app.model.FriendSummary;
import app.model.GroupJoinRequest;

public final class SelectionClickListener implements View.OnClickListener {
    public final int mode;
    public final boolean flag;
    public final Object item;
    public final Object target;

    /**
     * Mode 0: flag true makes this row ignore taps.
     */
    public SelectionClickListener(ChooserDialog chooserDialog, boolean flag, FriendSummary friendSummary) {
        this.mode = 0;
        this.target = chooserDialog;
        this.flag = flag;
        this.item = friendSummary;
    }

    public final void onClick(View view) {
        Object item = this.item;
        Object target = this.target;
        switch (this.mode) {
            case 0:
                ChooserDialog chooserDialog = (ChooserDialog) target;
                // Taps are ignored while a submission runs, so the selection cannot change under
                // it.
                if (!chooserDialog.submitting && !this.flag) {
                    LinkedHashSet selected = chooserDialog.selectedUsernames;
                    FriendSummary friendSummary = (FriendSummary) item;
                    // toggle the username in the selection
                    if (!selected.add(friendSummary.getUsername())) {
                        (chooserDialog.selectedUsernames).remove(friendSummary.getUsername());
                    }
                    // Redraws the dialog so the selection state and confirm button reflect the
                    // change.
                    chooserDialog.updateViews();
                    return;
                }
                return;
            default:
                ((kotlin.jvm.functions.Function2) ((ItemAdapter) target).getSecondaryData()).invoke((GroupJoinRequest) item, Boolean.valueOf(this.flag));
                return;
        }
    }

    /**
     * Mode 1: the flag is passed to the adapter's callback with the request.
     */
    public SelectionClickListener(ItemAdapter itemAdapter, GroupJoinRequest groupJoinRequest, boolean flag) {
        this.mode = 1;
        this.target = itemAdapter;
        this.item = groupJoinRequest;
        this.flag = flag;
    }
}
