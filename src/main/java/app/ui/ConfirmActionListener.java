package app.ui;

import android.content.DialogInterface;

import androidx.lifecycle.LifecycleOwnerKt;

import coroutines.CoroutineLauncher;

public final class ConfirmActionListener implements DialogInterface.OnClickListener {
    public final boolean muted;
    public final GroupManagePanel host;

    public ConfirmActionListener(GroupManagePanel host, boolean muted) {
        this.host = host;
        this.muted = muted;
    }

    public final void onClick(DialogInterface dialogInterface, int which) {
        // Launches MuteAllAction with the muted state captured at creation. Which dialog button fired is
        // not checked.
        CoroutineLauncher.launch(LifecycleOwnerKt.getLifecycleScope(host.getActivity()), null, new MuteAllAction(host, this.muted), 3);
    }
}
