/*
 * Switch listener that forwards the new checked state to ProfileActivity.setNotificationMuted; the
 * 0 branch and the default branch make the same call, so for every action code checked means
 * muted.
 */
package app.ui;

import android.widget.CompoundButton;

import com.cysara.changliao.ProfileActivity;

public final class ProfileCheckListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * Android also calls this for programmatic setChecked changes, which likewise reach
     * setNotificationMuted.
     */
    @Override public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        switch (this.action) {
            case 0: {
                this.activity.setNotificationMuted(checked);
                break;
            }
            default: {
                this.activity.setNotificationMuted(checked);
                break;
            }
        }
    }

    public final ProfileActivity activity;
    public final int action;

    public ProfileCheckListener(ProfileActivity profileActivity, int action) {
        this.action = action;
        this.activity = profileActivity;
    }
}
