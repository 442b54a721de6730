/*
 * A confirmation screen for redeeming one points product. onCreate builds an address card, a
 * product card and a bottom bar with the total and a submit button that starts disabled and half
 * transparent. The product loads in a coroutine. The address card is redrawn on every onResume, so
 * a choice made in PointsAddressActivity appears on return. Only when loadPointsProduct finds an
 * enabled product with the requested id does it enable the button and attach ActionClickListener 8
 * with that product.
 */
package com.cysara.changliao

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.chat2.ChatRepository
import app.store.AddressStore
import app.ui.ActionClickListener
import app.ui.BaseScreenActivity
import kotlinx.coroutines.launch

class PointsCheckoutActivity : BaseScreenActivity() {

    lateinit var repository: ChatRepository
    lateinit var addressCard: LinearLayout
    lateinit var submit: TextView
    lateinit var totalText: TextView
    var ready = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repository = ChatRepository(this)
        buildScreen("确认积分订单")

        addressCard = createCard()
        addToContent(addressCard)
        // Opening the address list here pairs with onResume, which redraws the card once the list
        // closes.
        addressCard.setOnClickListener { startActivity(Intent(this, PointsAddressActivity::class.java)) }

        val card = createCard()
        card.addView(createTextView("商品信息", 16f))
        addToContent(card)

        val bottomLayout = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dpToPx(20), dpToPx(12), dpToPx(20), dpToPx(12))
            setBackgroundColor(Color.WHITE)
        }
        totalText = createTextView("加载中…", 17f, buttonColor)
        bottomLayout.addView(totalText, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        // The empty handler is replaced once the product loads; until then the button is disabled.
        submit = createButton("确认下单") {}.apply {
            isEnabled = false
            alpha = .5f
        }
        bottomLayout.addView(submit, LinearLayout.LayoutParams(dpToPx(136), dpToPx(48)))
        rootLayout.addView(bottomLayout)

        // The product card is passed in because only the coroutine fills it.
        lifecycleScope.launch { loadPointsProduct(card) }
    }

    override fun onResume() {
        super.onResume()
        val address = AddressStore(this).loadSelectedAddress()
        // Clearing before redrawing keeps repeated resumes from duplicating rows.
        addressCard.removeAllViews()
        // The header text differs by whether a selected address exists.
        addressCard.addView(createTextView(if (address == null) "\uff0b  \u6dfb\u52a0\u6536\u8d27\u5730\u5740                         \u203a" else "\u6536\u8d27\u5730\u5740                                      \u203a", 15f, buttonColor))
        if (address == null) {
            addressCard.addView(createTextView("请选择收货地址，确保好礼准确送达", 13f, -0x77736c))
        } else {
            addressCard.addView(createTextView(address.optString("receiver") + "    " + address.optString("phone"), 18f))
            addressCard.addView(createTextView(address.optString("address"), 14f, -0x99948b))
            if (address.optBoolean("default")) addressCard.addView(createTextView("默认地址", 12f, buttonColor))
        }
    }

    /** Fills card with the product of extra productId and enables ordering it (ActionClickListener 8). */
    suspend fun loadPointsProduct(card: LinearLayout) {
        // -1 stands for a missing extra; unless some product has id -1, nothing matches and the
        // not-found branch runs.
        val productId = intent.getLongExtra("productId", -1L)
        repository.getPointsProducts().onSuccess { products ->
            val product = products.firstOrNull { it.id == productId && it.enabled }
            if (product == null) {
                card.addView(createTextView("商品不存在或已下架", 15f, emptyTextColor))
                totalText.text = "无法下单"
                // Returning here leaves the submit button disabled and half transparent.
                return@onSuccess
            }
            card.addView(createTextView(product.name, 17f))
            card.addView(createTextView("积分兑换商品     ×1", 13f, emptyTextColor))
            totalText.text = "实付 ${product.points} 积分"
            submit.isEnabled = true
            submit.alpha = 1f
            // The listener receives this activity and the product that was found.
            submit.setOnClickListener(ActionClickListener(8, this, product))
        }.onFailure {
            // Shows the failure's own message when it has one; the button stays disabled.
            card.addView(createTextView(it.message ?: "商品加载失败", 14f, emptyTextColor))
            totalText.text = "加载失败"
        }
    }
}
