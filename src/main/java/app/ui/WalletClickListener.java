/*
 * Click listener for WalletActivity buttons: action 0 closes the wallet, action 1 opens the
 * withdraw screen, and any other action opens the payout accounts list. Both launches pass
 * wallet_scope fixed to personal.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import com.cysara.changliao.PayoutAccountsActivity;
import com.cysara.changliao.WalletActivity;
import com.cysara.changliao.WithdrawActivity;

public final class WalletClickListener implements View.OnClickListener {
    @Override public final void onClick(View view) {
        WalletActivity activity = this.activity;
        switch (this.action) {
            case 0: {
                activity.finish();
                break;
            }
            case 1: {
                // Unlike PayoutAccountDialogListener, which reads the scope from WithdrawActivity,
                // this screen always starts in the personal scope.
                activity.startActivity(new Intent(activity, (Class<?>) WithdrawActivity.class).putExtra("wallet_scope", "personal"));
                break;
            }
            default: {
                activity.startActivity(new Intent(activity, (Class<?>) PayoutAccountsActivity.class).putExtra("wallet_scope", "personal"));
                break;
            }
        }
    }

    public final WalletActivity activity;
    public final int action;

    public WalletClickListener(WalletActivity walletActivity, int action) {
        this.action = action;
        this.activity = walletActivity;
    }
}
