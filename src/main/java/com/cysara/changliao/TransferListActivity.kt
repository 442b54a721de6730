package com.cysara.changliao

import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import app.chat2.ChatRepository
import app.ui.BaseScreenActivity
import kotlinx.coroutines.launch

/** The personal wallet's withdrawals (transfers out) with their review state. */
class TransferListActivity : BaseScreenActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        buildScreen("提现记录")
        lifecycleScope.launch {
            ChatRepository(this@TransferListActivity).fetchWallet("personal").onSuccess { wallet ->
                contentLayout.removeAllViews()
                if (wallet.withdrawals.isEmpty()) showEmptyState("暂无提现记录", "提现申请提交后会显示在这里")
                for (item in wallet.withdrawals) {
                    val card = createCard()
                    val row = LinearLayout(this@TransferListActivity).apply { gravity = Gravity.CENTER_VERTICAL }
                    row.addView(createTextView("¥${item.amount}", 17f), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                    row.addView(createTextView(item.statusLabel.ifBlank { item.status }, 13f, buttonColor))
                    card.addView(row)
                    card.addView(createTextView("${item.methodLabel.ifBlank { item.method }} · ${item.accountName}", 13f, emptyTextColor))
                    val note = listOf(item.reviewRemark, item.createdAt.orEmpty().replace('T', ' ').take(16)).filter { it.isNotBlank() }.joinToString("  ")
                    if (note.isNotBlank()) card.addView(createTextView(note, 12f, emptyTextColor))
                    addToContent(card)
                }
            }.onFailure {
                contentLayout.removeAllViews()
                showEmptyState("提现记录加载失败", it.message ?: "请检查网络后重试")
            }
        }
    }
}
