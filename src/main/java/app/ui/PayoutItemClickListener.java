/*
 * Handles taps on one payout account row, with the account captured at construction. Mode 0 opens
 * the account editor prefilled with the account's fields. Any other mode asks to confirm deletion
 * and hands the confirm step to ActionClickListener3 mode 4 with the activity and account.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.model.PayoutAccount;

import com.cysara.changliao.AddPayoutAccountActivity;
import com.cysara.changliao.PayoutAccountsActivity;

public final class PayoutItemClickListener implements View.OnClickListener {
    public final int mode;
    public final PayoutAccountsActivity activity;
    public final PayoutAccount payout;

    public PayoutItemClickListener(PayoutAccountsActivity payoutAccountsActivity, PayoutAccount payoutAccount, int mode) {
        this.mode = mode;
        this.activity = payoutAccountsActivity;
        this.payout = payoutAccount;
    }

    public final void onClick(View view) {
        PayoutAccount payoutAccount = this.payout;
        PayoutAccountsActivity payoutAccountsActivity = this.activity;
        switch (this.mode) {
            case 0:
                Intent intent = new Intent(payoutAccountsActivity, AddPayoutAccountActivity.class);
                // Passes the screen's current wallet scope so the editor works in the same scope.
                intent.putExtra("wallet_scope", payoutAccountsActivity.walletScope.getValue());
                // The payout id marks the launch as editing an existing account; the other extras
                // prefill its fields.
                intent.putExtra("payout_id", payoutAccount.getId());
                intent.putExtra("method", payoutAccount.getMethod());
                intent.putExtra("account_name", payoutAccount.getAccountName());
                intent.putExtra("account_no", payoutAccount.getAccountNo());
                intent.putExtra("bank_name", payoutAccount.getBankName());
                intent.putExtra("branch_name", payoutAccount.getBranchName());
                intent.putExtra("qr_url", payoutAccount.getQrUrl());
                payoutAccountsActivity.startActivity(intent);
                return;
            default:
                AlertDialog.Builder builder = new AlertDialog.Builder(payoutAccountsActivity).setTitle("删除收款方式");
                // Joins the method label and account name into the prompt with no separator
                // between them.
                String message = "确定删除" + payoutAccount.getMethodLabel() + payoutAccount.getAccountName() + "吗？";
                builder.setMessage(message);
                builder.setNegativeButton("取消", null);
                // Deletion happens only through this confirm listener; the cancel button just
                // dismisses.
                builder.setPositiveButton("删除", new ActionClickListener3(4, payoutAccountsActivity, payoutAccount));
                builder.show();
                return;
        }
    }
}
