/*
 * Click listener for WithdrawActivity. Action 0 closes the screen, 1 fills the amount field with
 * the balance, 2 picks or adds a payout method, and other actions validate the amount and ask for
 * confirmation. The picker path hands PayoutAccountDialogListener instances the activity, whose
 * paymentMethods and selectedMethod they share, and confirmation goes to a DialogConfirmListener
 * with the trimmed amount text and chosen account.
 */
package app.ui;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.model.PayoutAccount;

import com.cysara.changliao.AddPayoutAccountActivity;
import com.cysara.changliao.R;
import com.cysara.changliao.WithdrawActivity;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import kotlin.text.StringsKt;

public final class WithdrawClickListener implements View.OnClickListener {
    @Override public final void onClick(View view) {
        WithdrawActivity activity = this.activity;
        switch (this.action) {
            case 0: {
                activity.finish();
                break;
            }
            case 1: {
                ((EditText) activity.findViewById(R.id.amountInput)).setText(activity.balance);
                break;
            }
            case 2: {
                // With no saved methods, the user goes straight to adding one for the current
                // wallet scope.
                if (activity.paymentMethods.isEmpty()) {
                    activity.startActivity(new Intent(activity, (Class<?>) AddPayoutAccountActivity.class).putExtra("wallet_scope", activity.getWalletScope()));
                } else {
                    Iterable iterable = activity.paymentMethods;
                    // Labels follow paymentMethods order, because PayoutAccountDialogListener maps
                    // the tapped index back with paymentMethods.get(which).
                    ArrayList labels = new ArrayList();
                    for (PayoutAccount payoutAccount : (Iterable<PayoutAccount>) iterable) {
                        // Each label is the method label, a dot separator, the account name, two
                        // spaces, then the DisplayUtils.describeAccount text.
                        labels.add(payoutAccount.getMethodLabel() + " · " + payoutAccount.getAccountName() + "  " + DisplayUtils.describeAccount(payoutAccount));
                    }
                    String[] labelArray = (String[]) labels.toArray(new String[0]);
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("选择收款方式");
                    builder.setItems((CharSequence[]) labelArray, new PayoutAccountDialogListener(activity, 0));
                    // The neutral button opens add-account with the activity's scope, the same as
                    // the empty-list path.
                    builder.setNeutralButton("添加新的", new PayoutAccountDialogListener(activity, 1));
                    builder.setNegativeButton("取消", null);
                    builder.show();
                }
                break;
            }
            default: {
                // Trims surrounding whitespace; the trimmed text is reused verbatim in the
                // confirmation message and passed on to the confirm listener.
                String amountText = StringsKt.trim(((EditText) activity.findViewById(R.id.amountInput)).getText().toString()).toString();
                Long amount = DisplayUtils.parseAmount(amountText);
                Long balanceAmount = DisplayUtils.parseAmount(activity.balance);
                // An unparseable balance counts as zero available, so any valid amount then fails
                // the balance check.
                long available = balanceAmount != null ? balanceAmount.longValue() : 0L;
                PayoutAccount account = activity.selectedMethod;
                // A null amount, from unparseable text, or one under 10000 in the units
                // parseAmount returns, gets the minimum-amount toast first.
                if (amount == null || amount.longValue() < 10000) {
                    Toast.makeText(activity, "单次提现金额至少 100 元", Toast.LENGTH_SHORT).show();
                } else if (amount.longValue() <= available) {
                    if (account == null) {
                        Toast.makeText(activity, "请先添加收款方式", Toast.LENGTH_SHORT).show();
                    } else {
                        AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(activity);
                        confirmBuilder.setTitle("确认提现");
                        String methodLabel = account.getMethodLabel();
                        String accountName = account.getAccountName();
                        String message = "提现 ¥" + amountText + " 到" + methodLabel + "（" + accountName + "）。提交后金额将立即冻结，等待审核。";
                        confirmBuilder.setMessage(message);
                        confirmBuilder.setNegativeButton("取消", null);
                        // Nothing is submitted until the positive button runs
                        // DialogConfirmListener; the negative button only dismisses.
                        confirmBuilder.setPositiveButton("确认", new DialogConfirmListener(activity, amountText, account));
                        confirmBuilder.show();
                    }
                } else {
                    Toast.makeText(activity, "提现金额不能超过可用余额", Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    public final WithdrawActivity activity;
    public final int action;

    public WithdrawClickListener(WithdrawActivity withdrawActivity, int action) {
        this.action = action;
        this.activity = withdrawActivity;
    }
}
