package app.ui;

import android.widget.CompoundButton;

import com.cysara.changliao.ProfileActivity;

/**
 * Both action codes, and any other value, do the same thing: they pass the new checked state to
 * ProfileActivity.updateNotificationState.
 */
public final class ProfileCheckListener implements android.widget.CompoundButton.OnCheckedChangeListener {
    @Override public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        switch (this.action) {
            case 0: {
                this.activity.setNotificationMuted(z);
                break;
            }
            default: {
                this.activity.setNotificationMuted(z);
                break;
            }
        }
    }

    public final ProfileActivity activity;
    public final int action;

    public ProfileCheckListener(ProfileActivity profileActivity, int i) {
        this.action = i;
        this.activity = profileActivity;
    }
}
