/*
 * Confirm handler for two dialogs, with the constructor used deciding the mode. Mode 0 deletes a
 * saved address from the AddressStore and closes the edit screen. Mode 1 starts a withdrawal
 * coroutine with the given value and payout account id. Target, value and payload are untyped so
 * one class can carry either set of arguments.
 */
package app.ui;

import android.content.DialogInterface;

import app.model.PayoutAccount;

import com.cysara.changliao.PointsAddressEditActivity;
import com.cysara.changliao.WithdrawActivity;

import java.util.List;

import kotlin.collections.CollectionsKt;

import org.json.JSONException;
import org.json.JSONObject;

import app.store.AddressStore;

import androidx.lifecycle.LifecycleOwnerKt;

import kotlinx.coroutines.BuildersKt;

public final class DialogConfirmListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object target;
    public final String value;
    public final Object payload;

    /**
     * Sets mode 0: target is the store, payload the screen to close, value the address to match.
     */
    public DialogConfirmListener(AddressStore addressStore, PointsAddressEditActivity pointsAddressEditActivity, String value) {
        this.mode = 0;
        this.target = addressStore;
        this.payload = pointsAddressEditActivity;
        this.value = value;
    }

    public final void onClick(DialogInterface dialogInterface, int which) {
        Object payload = this.payload;
        Object target = this.target;
        String value = this.value;
        switch (this.mode) {
            case 0:
                AddressStore addressStore = (AddressStore) target;
                // The list is loaded fresh on each click and written back whole, so a failed step
                // before the save leaves storage unchanged.
                List addresses = addressStore.loadAddresses();
                // Drops every address that the predicate matches against value.
                CollectionsKt.removeAll(addresses, new ValueMatchPredicate(value, 1));
                // With nothing left there is no default to restore, and the empty list is still
                // saved below.
                if (!addresses.isEmpty()) {
                    boolean hasDefault = false;
                    if (!addresses.isEmpty()) {
                        for (Object entry : addresses) {
                            if (((JSONObject) entry).optBoolean("default")) {
                                hasDefault = true;
                                break;
                            }
                        }
                    }
                    // make sure one remaining address stays the default
                    if (!hasDefault) {
                        try {
                            ((JSONObject) CollectionsKt.first(addresses)).put("default", true);
                        } catch (JSONException e) {
                            // put can only fail here on an invalid key or value; the exception is
                            // rethrown unwrapped.
                            throw rethrow(e);
                        }
                    }
                }
                // Saving happens before finish, so the edit screen closes only after storage is
                // updated.
                addressStore.saveAddresses(addresses);
                ((PointsAddressEditActivity) payload).finish();
                return;
            default:
                // Runs in the withdraw screen's lifecycle scope, so the submission is cancelled if
                // that screen is destroyed.
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope((WithdrawActivity) target), kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new WithdrawSubmitter((WithdrawActivity) target, value, ((PayoutAccount) payload).getId()));
                return;
        }
    }

    /**
     * Sets mode 1: target is the withdraw screen, value is passed to the submitter, and payload
     * supplies the account id.
     */
    public DialogConfirmListener(WithdrawActivity withdrawActivity, String value, PayoutAccount payoutAccount) {
        this.mode = 1;
        this.target = withdrawActivity;
        this.value = value;
        this.payload = payoutAccount;
    }

    // Rethrows a checked exception without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original checked exception propagates; the
        // RuntimeException return type lets callers write throw.
        throw (T) thrown;
    }
}
