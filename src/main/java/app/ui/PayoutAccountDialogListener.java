package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import app.model.PayoutAccount;

import com.cysara.changliao.AddPayoutAccountActivity;
import com.cysara.changliao.IdentityActivity;
import com.cysara.changliao.WithdrawActivity;

/**
 * Action 0 treats which as an index into paymentMethods, which must match the order of the shown
 * labels. Action 1 adds an account, 2 closes the screen, and others go to identity verification.
 */
public final class PayoutAccountDialogListener implements DialogInterface.OnClickListener {
    @Override public final void onClick(DialogInterface dialogInterface, int which) {
        WithdrawActivity activity = this.activity;
        switch (this.action) {
            case 0: {
                activity.showSelectedMethod((PayoutAccount) activity.paymentMethods.get(which));
                break;
            }
            case 1: {
                activity.startActivity(new Intent(activity, (Class<?>) AddPayoutAccountActivity.class).putExtra("wallet_scope", activity.getWalletScope()));
                break;
            }
            case 2: {
                activity.finish();
                break;
            }
            default: {
                // Starts identity verification, then finishes this screen so Back does not return
                // to it.
                activity.startActivity(new Intent(activity, (Class<?>) IdentityActivity.class));
                activity.finish();
                break;
            }
        }
    }

    public final WithdrawActivity activity;
    public final int action;

    public PayoutAccountDialogListener(WithdrawActivity withdrawActivity, int action) {
        this.action = action;
        this.activity = withdrawActivity;
    }
}
