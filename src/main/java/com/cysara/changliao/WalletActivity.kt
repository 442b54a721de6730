/*
 * Shows the wallet and its ledger summary, and opens the withdraw, payout accounts, transfer and
 * statements screens. onCreate binds the views and sets the click handlers; nothing is loaded
 * until onResume. In each resume, one coroutine first runs WalletScreenLoader on this activity,
 * and only after that returns does it request the ledger and rebuild the summary rows. The totals
 * and rows are written only when the ledger request succeeds; on failure the previous values stay
 * on screen.
 */
package com.cysara.changliao

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.appcompat.app.AppCompatActivity
import app.chat2.ChatRepository
import app.ui.WalletClickListener
import app.ui.WalletScreenLoader
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.launch

class WalletActivity : AppCompatActivity() {
    lateinit var repository: ChatRepository
    lateinit var progressBar: ProgressBar
    lateinit var balanceText: TextView
    lateinit var ledgerList: LinearLayout
    lateinit var summaryList: LinearLayout
    lateinit var incomeText: TextView
    lateinit var expenseText: TextView
    lateinit var ledgerEmpty: View
    lateinit var withdrawalList: LinearLayout
    lateinit var withdrawalEmpty: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet)
        repository = ChatRepository(this)
        progressBar = findViewById(R.id.progress)
        balanceText = findViewById(R.id.balanceText)
        ledgerList = findViewById(R.id.ledgerList)
        summaryList = findViewById(R.id.summaryList)
        incomeText = findViewById(R.id.incomeText)
        expenseText = findViewById(R.id.expenseText)
        ledgerEmpty = findViewById(R.id.ledgerEmpty)
        withdrawalList = findViewById(R.id.withdrawalList)
        withdrawalEmpty = findViewById(R.id.withdrawalEmpty)
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener(WalletClickListener(this, 0))
        findViewById<View>(R.id.withdrawButton).setOnClickListener(WalletClickListener(this, 1))
        findViewById<View>(R.id.payoutAccountsButton).setOnClickListener(WalletClickListener(this, 2))
        findViewById<View>(R.id.transferButton).setOnClickListener {
            startActivity(Intent(this, TransferListActivity::class.java))
        }
        findViewById<View>(R.id.statementsButton).setOnClickListener {
            startActivity(Intent(this, WalletStatementsActivity::class.java))
        }
    }

    /**
     * Reloads on every resume, so balance, ledger and withdrawals refresh after returning from
     * withdraw, payout accounts or statements.
     */
    override fun onResume() {
        super.onResume()
        lifecycleScope.launch {
            WalletScreenLoader(this@WalletActivity).load()
            repository.listWalletLedger().onSuccess { ledger ->
                // Cleared after the answer, so a load from an earlier resume adds no second copy.
                summaryList.removeAllViews()
                // Both totals use the same two-decimal format, with the sign and currency added
                // here.
                incomeText.text = "+¥${formatMoney(ledger.summary.incomeTotal)}"
                expenseText.text = "-¥${formatMoney(ledger.summary.expenseTotal)}"
                ledger.summary.byBiz.forEach { item ->
                    val totalText = when {
                        item.expenseTotal > 0 -> "支出 ¥${formatMoney(item.expenseTotal)}"
                        item.incomeTotal > 0 -> "收入 ¥${formatMoney(item.incomeTotal)}"
                        else -> "金额 ¥${formatMoney(item.netTotal)}"
                    }
                    // The count goes in the amount slot with the fixed colour, and the chosen
                    // total goes in the note slot.
                    summaryList.addView(createLedgerRow(
                        0xFF5560B8.toInt(), item.biz, "${item.count} 笔", totalText
                    ))
                }
            }
        }
    }

    /**
     * Two decimals with the China locale, so 12.5 becomes "12.50" with a dot as the decimal
     * separator.
     */
    fun formatMoney(value: Double): String = String.format(java.util.Locale.CHINA, "%.2f", value)

    fun createLedgerRow(amountColor: Int, title: String, amount: String, note: String): View {
        // The row is inflated against ledgerList only to get its layout params, is not attached,
        // and is added by the caller to any list.
        val row = LayoutInflater.from(this).inflate(R.layout.item_wallet_ledger_compact, ledgerList, false)
        row.findViewById<TextView>(R.id.titleText).text = title
        row.findViewById<TextView>(R.id.amountText).apply {
            text = amount
            setTextColor(amountColor)
        }
        row.findViewById<TextView>(R.id.noteText).text = note
        return row
    }

    companion object {
        const val defaultFlags = 0
    }
}
