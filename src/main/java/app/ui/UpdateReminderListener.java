package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;

import app.api.AppVersionResponse;

import com.cysara.changliao.MainActivity;

/**
 * Handles a button on the app-update dialog: when the checkbox is ticked, it remembers the offered
 * version so the reminder can be skipped.
 */
public final class UpdateReminderListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final CheckBox checkBox;
    public final String prefKey;
    public final AppVersionResponse update;

    public UpdateReminderListener(CheckBox checkBox, MainActivity mainActivity, String prefKey, AppVersionResponse appVersionResponse) {
        this.checkBox = checkBox;
        this.activity = mainActivity;
        this.prefKey = prefKey;
        this.update = appVersionResponse;
    }

    public final void onClick(DialogInterface dialogInterface, int which) {
        if (this.checkBox.isChecked()) {
            // Stores the offered version under prefKey in the private app_updates file; apply
            // writes asynchronously, and an unticked box leaves the stored value as it was.
            this.activity.getSharedPreferences("app_updates", Context.MODE_PRIVATE).edit().putString(this.prefKey, this.update.getVersion()).apply();
        }
    }
}
