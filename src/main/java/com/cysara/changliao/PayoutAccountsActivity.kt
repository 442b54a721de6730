/*
 * Shows the payout accounts of one wallet scope and lets the user add an account, open a row's
 * edit or delete menu, or mark an account as default. onCreate finds the list and empty-text views
 * and sets the empty message from walletScope. It also hands the toolbar's back action and the add
 * button to PayoutNavigationListener with codes 0 and 1. Each onResume launches LoadPayoutAccounts
 * with this activity on lifecycleScope. setDefault keeps one account id per scope in wallet_prefs.
 */
package com.cysara.changliao

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import app.chat2.ChatRepository
import app.image.TaskFunction
import app.model.PayoutAccount
import androidx.appcompat.app.AppCompatActivity
import app.ui.LoadPayoutAccounts
import app.ui.PayoutItemClickListener
import app.ui.PayoutNavigationListener
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.launch

class PayoutAccountsActivity : AppCompatActivity() {

    lateinit var repository: ChatRepository
    lateinit var accountList: LinearLayout
    lateinit var emptyText: TextView
    /** The wallet scope ("personal" or "team") from wallet_scope (TaskFunction 7). */
    @JvmField
    val walletScope: Lazy<String> = lazy { TaskFunction(7, this).invoke() as String }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payout_accounts)

        repository = ChatRepository(this)
        accountList = findViewById(R.id.accountsListContainer)
        emptyText = findViewById(R.id.emptyText)

        findViewById<MaterialToolbar>(R.id.accountsToolbar).setNavigationOnClickListener(PayoutNavigationListener(this, 0))

        // Only the exact value "team" picks the first message; any other scope, "personal"
        // included, gets the second.
        emptyText.setText(
            if (walletScope.value == "team") {
                "还没有微信或支付宝收款方式"
            } else {
                "还没有银行卡收款方式"
            }
        )

        findViewById<View>(R.id.addAccountButton).setOnClickListener(PayoutNavigationListener(this, 1))
    }

    override fun onResume() {
        super.onResume()
        // Launching here rather than in onCreate reruns the load every time the screen returns to
        // the foreground, for example after the add form closes.
        lifecycleScope.launch(block = LoadPayoutAccounts(this@PayoutAccountsActivity))
    }

    /** A row's menu: edit (the form, prefilled) or delete (after a confirmation). */
    fun showDialog(account: PayoutAccount) {
        AlertDialog.Builder(this)
            .setTitle(account.methodLabel.ifBlank { account.method } + " · " + account.accountName)
            .setItems(arrayOf("编辑", "删除")) { _, which -> PayoutItemClickListener(this, account, which).onClick(accountList) }
            .show()
    }

    /** Remembers account as the default of this scope; the withdraw screen preselects it. */
    fun setDefault(account: PayoutAccount) {
        // apply writes asynchronously; a new id replaces the earlier one for this scope only,
        // since each scope has its own key.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putLong(defaultKey(walletScope.value), account.id).apply()
        Toast.makeText(this, "已设为默认收款方式", Toast.LENGTH_SHORT).show()
    }

    companion object {
        const val DEFAULT_INDEX = 0
        const val PREFS = "wallet_prefs"

        /**
         * For scope "team" the key is "default_payout_team".
         */
        fun defaultKey(scope: String) = "default_payout_$scope"
    }
}
