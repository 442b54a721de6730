package com.cysara.changliao

import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.chat2.ChatRepository
import app.model.PointsProduct
import app.model.PointsSummary
import app.ui.ActionClickListener
import app.ui.BaseScreenActivity
import app.ui.PointsSignInJob
import coil.load
import kotlinx.coroutines.launch

/**
 * Points mall: my points and the daily check-in (PointsSignInJob), then the products; a product
 * opens its detail page (ActionClickListener 9).
 */
class PointsMallActivity : BaseScreenActivity() {
    lateinit var repository: ChatRepository
    var checkingIn = false
    var pointsSummary: PointsSummary? = null
    lateinit var pointsText: TextView
    lateinit var checkinButton: TextView
    lateinit var productsLayout: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repository = ChatRepository(this)
        buildScreen("积分商城")

        val summaryCard = createCard()
        summaryCard.addView(createTextView("我的积分", 13f, emptyTextColor))
        pointsText = createTextView("--", 30f, buttonColor).apply { setTypeface(null, Typeface.BOLD) }
        summaryCard.addView(pointsText)
        checkinButton = createButton("每日签到") { checkIn() }
        summaryCard.addView(checkinButton, LinearLayout.LayoutParams(MATCH_PARENT, dpToPx(44)).apply { topMargin = dpToPx(8) })
        addToContent(summaryCard)

        addToContent(createTextView("好礼兑换", 16f).apply { setTypeface(null, Typeface.BOLD) })
        productsLayout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        addToContent(productsLayout)
    }

    override fun onResume() {
        super.onResume()
        loadMall()
    }

    fun loadMall() {
        lifecycleScope.launch {
            repository.getPointsSummary().onSuccess { updateView(this@PointsMallActivity, it) }
                .onFailure { pointsText.text = "积分加载失败" }
            repository.getPointsProducts().onSuccess { products -> showProducts(products.filter { it.enabled }) }
                .onFailure {
                    productsLayout.removeAllViews()
                    productsLayout.addView(createTextView(it.message ?: "商品加载失败", 14f, emptyTextColor))
                }
        }
    }

    private fun checkIn() {
        val summary = pointsSummary
        if (checkingIn || summary == null || summary.checkedInToday || !summary.checkinEnabled) return
        checkingIn = true
        updateView(this, summary)
        lifecycleScope.launch { PointsSignInJob(this@PointsMallActivity).run() }
    }

    private fun showProducts(products: List<PointsProduct>) {
        productsLayout.removeAllViews()
        if (products.isEmpty()) {
            productsLayout.addView(createTextView("暂无可兑换的商品", 14f, emptyTextColor))
            return
        }
        for (product in products) {
            val card = createCard().apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setOnClickListener(ActionClickListener(9, this@PointsMallActivity, product))
            }
            val image = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
            val firstImage = product.images.firstOrNull { it.isNotBlank() }
            if (firstImage == null) image.setImageResource(R.drawable.ic_points_product)
            else image.load(if (firstImage.startsWith("http")) firstImage else app.api.ApiUrls.baseUrl + firstImage.trimStart('/')) {
                placeholder(R.drawable.ic_points_product)
                error(R.drawable.ic_points_product)
            }
            card.addView(image, LinearLayout.LayoutParams(dpToPx(72), dpToPx(72)))
            val info = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dpToPx(12), 0, 0, 0)
            }
            info.addView(createTextView(product.name, 16f).apply { setTypeface(null, Typeface.BOLD) })
            info.addView(createTextView("${product.points} 积分", 15f, buttonColor))
            info.addView(createTextView(if (product.stock > 0) "库存 ${product.stock} 件" else "已售罄", 12f, emptyTextColor))
            card.addView(info, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            productsLayout.addView(card, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dpToPx(12) })
        }
    }

    companion object {
        /** Marks the mall's inset listener code (13) in the shared inset dispatcher. */
        const val MARKER = 13

        /** Shows summary's points and the check-in button state. */
        @JvmStatic
        fun updateView(activity: PointsMallActivity, summary: PointsSummary) {
            activity.pointsSummary = summary
            activity.pointsText.text = summary.points.toString()
            val button = activity.checkinButton
            val (text, enabled) = when {
                !summary.checkinEnabled -> "签到暂未开放" to false
                summary.checkedInToday -> "今日已签到" to false
                activity.checkingIn -> "签到中…" to false
                else -> (if (summary.dailyPoints > 0) "每日签到 +${summary.dailyPoints} 积分" else "每日签到") to true
            }
            button.text = text
            button.isEnabled = enabled
            button.alpha = if (enabled) 1f else .5f
        }
    }
}
