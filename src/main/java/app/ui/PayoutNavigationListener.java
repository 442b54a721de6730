/*
 * Handles the payout list's navigation buttons: mode 0 closes the screen, and any other mode opens
 * the editor to add a new account.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import com.cysara.changliao.AddPayoutAccountActivity;
import com.cysara.changliao.PayoutAccountsActivity;

public final class PayoutNavigationListener implements View.OnClickListener {
    public final int mode;
    public final PayoutAccountsActivity activity;

    public PayoutNavigationListener(PayoutAccountsActivity payoutAccountsActivity, int mode) {
        this.mode = mode;
        this.activity = payoutAccountsActivity;
    }

    public final void onClick(View view) {
        PayoutAccountsActivity payoutAccountsActivity = this.activity;
        switch (this.mode) {
            case 0:
                // Closing returns to whatever screen launched this list.
                payoutAccountsActivity.finish();
                return;
            default:
                // The current wallet scope goes along as wallet_scope.
                payoutAccountsActivity.startActivity(new Intent(payoutAccountsActivity, AddPayoutAccountActivity.class).putExtra("wallet_scope", payoutAccountsActivity.walletScope.getValue()));
                return;
        }
    }
}
