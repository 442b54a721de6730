package com.cysara.changliao

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.chat2.ChatRepository
import app.image.TaskFunction
import app.model.PayoutAccount
import app.ui.DisplayUtils
import app.ui.CheckVerificationLambda
import app.ui.WithdrawClickListener
import app.ui.WithdrawDataLoader
import insets.ToolbarInsets
import kotlinx.coroutines.launch

/**
 * Withdraw from the wallet of scope wallet_scope ("personal" or "team"): the available balance,
 * the chosen payout method and the amount (WithdrawClickListener 0 back, 1 all, 2 choose method,
 * 3 confirm). Real-name verification is checked on entry.
 */
class WithdrawActivity : AppCompatActivity() {
    lateinit var repository: ChatRepository
    lateinit var progressBar: View
    @JvmField var balance: String = ""
    @JvmField var paymentMethods: List<PayoutAccount> = emptyList()
    @JvmField var selectedMethod: PayoutAccount? = null
    private val walletScope = lazy(TaskFunction(11, this))

    fun getWalletScope(): String = walletScope.value as String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdraw)
        repository = ChatRepository(this)
        progressBar = findViewById(R.id.withdrawProgress)
        ToolbarInsets.applyInsets(this, findViewById<View>(R.id.withdrawHeader), findViewById(R.id.withdrawContent))
        findViewById<TextView>(R.id.withdrawTitle).text = if (getWalletScope() == "team") "团队钱包提现" else "提现"
        findViewById<View>(R.id.withdrawBack).setOnClickListener(WithdrawClickListener(this, 0))
        findViewById<View>(R.id.withdrawAll).setOnClickListener(WithdrawClickListener(this, 1))
        findViewById<View>(R.id.selectedMethodRow).setOnClickListener(WithdrawClickListener(this, 2))
        findViewById<View>(R.id.btnConfirmWithdraw).setOnClickListener(WithdrawClickListener(this, 3))
        showSelectedMethod(null)
        // The account set as default on the payout accounts screen is preselected once loaded.
        val defaultId = getSharedPreferences(PayoutAccountsActivity.PREFS, MODE_PRIVATE).getLong(PayoutAccountsActivity.defaultKey(getWalletScope()), 0L)
        if (defaultId > 0) selectedMethod = PayoutAccount(id = defaultId)
        lifecycleScope.launch { CheckVerificationLambda(this@WithdrawActivity).run() }
    }

    override fun onResume() {
        super.onResume()
        // Reloaded on return, so a payout account added meanwhile shows up.
        lifecycleScope.launch { WithdrawDataLoader(this@WithdrawActivity).load() }
    }

    fun showSelectedMethod(account: PayoutAccount?) {
        selectedMethod = account
        val name = findViewById<TextView>(R.id.selectedMethodNameView)
        val subtitle = findViewById<TextView>(R.id.selectedMethodSubtitleView)
        if (account == null) {
            name.text = "请先添加收款方式"
            subtitle.text = "点击添加微信、支付宝或银行卡"
        } else {
            name.text = account.methodLabel.ifBlank { account.method } + " · " + account.accountName
            subtitle.text = DisplayUtils.describeAccount(account)
        }
    }

    companion object {
        const val defaultFlag = 0
    }
}
