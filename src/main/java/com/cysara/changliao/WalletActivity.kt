package com.cysara.changliao

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.restore.ActivityContext
import chat.ChatRepository
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.launch

class WalletActivity : ActivityContext() {
    lateinit var repository: ChatRepository
    lateinit var progressBar: ProgressBar
    lateinit var balanceText: TextView
    lateinit var ledgerList: LinearLayout
    lateinit var summaryList: LinearLayout
    lateinit var incomeText: TextView
    lateinit var expenseText: TextView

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
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        findViewById<View>(R.id.transferButton).setOnClickListener {
            startActivity(Intent(this, TransferListActivity::class.java))
        }
        findViewById<View>(R.id.statementsButton).setOnClickListener {
            startActivity(Intent(this, WalletStatementsActivity::class.java))
        }
    }

    /**
     * Reloads on every resume, so balance and ledger refresh after returning from transfers or
     * statements.
     */
    override fun onResume() {
        super.onResume()
        lifecycleScope.launch {
            progressBar.visibility = View.VISIBLE
            // Cleared first so reloads don't duplicate rows; on failure the lists stay empty.
            ledgerList.removeAllViews()
            summaryList.removeAllViews()
            repository.getMyBalance().onSuccess { balance ->
                balanceText.text = if (balance.supported) "¥${formatMoney(balance.balance)}" else "提现"
            }.onFailure {
                balanceText.text = "提现"
                Toast.makeText(this@WalletActivity, it.message ?: "获取余额失败", Toast.LENGTH_SHORT).show()
            }
            repository.listWalletLedger().onSuccess { ledger ->
                incomeText.text = "+¥${formatMoney(ledger.summary.incomeTotal)}"
                expenseText.text = "-¥${formatMoney(ledger.summary.expenseTotal)}"
                ledger.items.forEach { item ->
                    ledgerList.addView(createLedgerRow(
                        if (item.amount >= 0) 0xFF1E9E5E.toInt() else 0xFFE0555E.toInt(),
                        item.label,
                        "${if (item.amount >= 0) "+" else ""}¥${formatMoney(item.amount)}",
                        formatDate(item.createdAt)
                    ))
                }
                // When a category has both, expense wins over income. Net is shown only when
                // neither total is positive.
                ledger.summary.byBiz.forEach { item ->
                    val second = when {
                        item.expenseTotal > 0 -> "支出 ¥${formatMoney(item.expenseTotal)}"
                        item.incomeTotal > 0 -> "收入 ¥${formatMoney(item.incomeTotal)}"
                        else -> "金额 ¥${formatMoney(item.netTotal)}"
                    }
                    summaryList.addView(createLedgerRow(
                        0xFF5560B8.toInt(), item.biz, "${item.count} 笔", second
                    ))
                }
            }.onFailure { error ->
                Toast.makeText(this@WalletActivity, error.message ?: "获取钱包流水失败", Toast.LENGTH_SHORT).show()
            }
            // Hidden only after both requests finish, since they run one after the other.
            progressBar.visibility = View.GONE
        }
    }

    fun createLedgerRow(amountColor: Int, title: String, amount: String, note: String): View {
        // ledgerList is passed only for layout params, without attaching, so summary rows can use
        // this too.
        val row = LayoutInflater.from(this).inflate(R.layout.item_wallet_ledger_compact, ledgerList, false)
        row.findViewById<TextView>(R.id.titleText).text = title
        row.findViewById<TextView>(R.id.amountText).apply {
            text = amount
            setTextColor(amountColor)
        }
        row.findViewById<TextView>(R.id.noteText).text = note
        return row
    }
}
