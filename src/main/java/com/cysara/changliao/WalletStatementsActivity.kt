package com.cysara.changliao

import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import app.chat2.ChatRepository
import app.ui.BaseScreenActivity
import kotlinx.coroutines.launch

/** The personal wallet's statement: every ledger entry with its amount, balance after and time. */
class WalletStatementsActivity : BaseScreenActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        buildScreen("钱包流水")
        lifecycleScope.launch {
            ChatRepository(this@WalletStatementsActivity).fetchWallet("personal").onSuccess { wallet ->
                contentLayout.removeAllViews()
                if (wallet.ledger.isEmpty()) showEmptyState("暂无流水", "收支记录会显示在这里")
                for (entry in wallet.ledger) {
                    val card = createCard()
                    val row = LinearLayout(this@WalletStatementsActivity).apply { gravity = Gravity.CENTER_VERTICAL }
                    row.addView(createTextView(entry.reasonLabel.ifBlank { entry.reason }, 15f), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                    val income = entry.direction == "in" || entry.direction == "income" || entry.direction == "credit"
                    row.addView(createTextView((if (income) "+¥" else "-¥") + entry.amount.trimStart('-'), 16f, if (income) -0xe161a2 else -0x1faaa2))
                    card.addView(row)
                    val note = listOf(entry.remark, entry.createdAt.orEmpty().replace('T', ' ').take(16), "余额 ¥${entry.balanceAfter}")
                        .filter { it.isNotBlank() }.joinToString("  ")
                    card.addView(createTextView(note, 12f, emptyTextColor))
                    addToContent(card)
                }
            }.onFailure {
                contentLayout.removeAllViews()
                showEmptyState("流水加载失败", it.message ?: "请检查网络后重试")
            }
        }
    }
}
