/*
 * Fills the points product detail screen with two repository calls made one after the other: the
 * points summary first, then the product list. The summary result updates the balance label and
 * stores pointsSummary on the activity. The product step later reads that field to decide whether
 * exchange is enabled, so this order matters. The product step picks the enabled product whose id
 * matches the intent's productId and rebuilds the body from scratch: an image pager or a
 * placeholder, an info card, an optional specification card and an HTML detail card. A failed
 * product load leaves only a retry button in the body.
 */
package app.ui

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import android.text.Html
import com.cysara.changliao.PointsProductDetailActivity
import com.cysara.changliao.R
import java.util.Locale
import kotlin.math.min

internal class ProductDetailLoader(
    private val activity: PointsProductDetailActivity,
) {
    suspend fun run() {
        val summaryResult = activity.repository.getPointsSummary()
        summaryResult.onSuccess { summary ->
            activity.pointsSummary = summary
            activity.balance.text = "\u6211\u7684\u79ef\u5206 " + summary.points
        }
        // pointsSummary is not touched on failure, so if it was still null the exchange button
        // below stays disabled even for a product that is in stock.
        summaryResult.onFailure { e ->
            activity.balance.text = "\u79ef\u5206\u52a0\u8f7d\u5931\u8d25"
            activity.showToast(e.message ?: "\u79ef\u5206\u52a0\u8f7d\u5931\u8d25")
        }

        val productsResult = activity.repository.getPointsProducts()
        productsResult.onSuccess { products ->
            val productId = activity.getIntent().getLongExtra("productId", -1L)
            // A disabled product with a matching id is handled the same way as a missing one.
            val product = products.firstOrNull { p -> p.id == productId && p.enabled }
            activity.product = product
            // Clearing first means that running this loader again replaces the content instead of
            // appending to it.
            activity.body.removeAllViews()
            if (product == null) {
                activity.addToBody(
                    PointsProductDetailActivity.createTextView(
                        activity,
                        "\u5546\u54c1\u4e0d\u5b58\u5728\u6216\u5df2\u4e0b\u67b6",
                        18f, 0, 12
                    )
                )
                activity.exchange.text = "\u5546\u54c1\u5df2\u4e0b\u67b6"
            } else {
                val imageContainer = FrameLayout(activity)
                imageContainer.setBackgroundColor(-1)
                // Blank URLs are dropped; if every entry is blank, e.g. listOf("", " "), the
                // placeholder icon is shown instead of a pager.
                val imageUrls = product.images.filter { url -> !url.isBlank() }
                if (imageUrls.isEmpty()) {
                    val imgView = ImageView(activity)
                    imgView.setImageResource(R.drawable.ic_points_product)
                    imgView.scaleType = ImageView.ScaleType.CENTER_INSIDE
                    imgView.contentDescription = "\u6682\u65e0\u5546\u54c1\u56fe\u7247"
                    imageContainer.addView(imgView, FrameLayout.LayoutParams(-1, -1))
                } else {
                    val pager = ViewPager2(activity)
                    pager.setAdapter(ItemAdapter(ArrayList(imageUrls), product))
                    imageContainer.addView(pager, FrameLayout.LayoutParams(-1, -1))
                    // The counter starts on the first page, so three images read "1 / 3"; it is
                    // passed to PageIndicatorListener together with the URL list when the callback
                    // is registered below.
                    val pageCounter = PointsProductDetailActivity.createTextView(
                        activity,
                        "1 / " + imageUrls.size,
                        12f, -1, 8
                    )
                    pageCounter.setPadding(
                        activity.dp(12),
                        activity.dp(4),
                        activity.dp(12),
                        activity.dp(4)
                    )
                    pageCounter.background = GradientDrawable().apply {
                        setColor(-0x78000000)
                        cornerRadius = activity.dp(20).toFloat()
                    }
                    val counterParams = FrameLayout.LayoutParams(-2, -2, 8388693)
                    val margin = activity.dp(16)
                    counterParams.setMargins(margin, margin, margin, margin)
                    imageContainer.addView(pageCounter, counterParams)
                    pager.registerOnPageChangeCallback(PageIndicatorListener(pageCounter, ArrayList(imageUrls)))
                }
                // The height is the smaller of the screen width and dp(380), so on narrow screens
                // the image area is exactly as tall as the screen is wide.
                activity.body.addView(
                    imageContainer,
                    LinearLayout.LayoutParams(
                        -1,
                        min(
                            activity.resources.displayMetrics.widthPixels,
                            activity.dp(380)
                        )
                    )
                )
                // The info card stacks points, price, name and stock in that order.
                val infoCard = activity.createCard()
                val pointsInfo = product.points.toString() + " \u79ef\u5206"
                val pointsText = TextView(activity)
                pointsText.apply {
                    text = pointsInfo
                    textSize = 28f
                    setTextColor(activity.buttonTintColor)
                    setTypeface(null, Typeface.BOLD)
                }
                infoCard.addView(pointsText)
                // The price is formatted with two decimals under Locale.CHINA, so a price of 12.5
                // shows as 12.50 with a dot separator.
                val priceInfo = "\u5546\u54c1\u4ef7\u683c \u00a5" + String.format(
                    Locale.CHINA,
                    "%.2f",
                    product.price
                )
                infoCard.addView(
                    PointsProductDetailActivity.createTextView(
                        activity,
                        priceInfo, 14f, -0x777778, 8
                    )
                )
                val nameView = PointsProductDetailActivity.createTextView(
                    activity,
                    product.name, 21f, 0, 4
                )
                nameView.setPadding(0, activity.dp(14), 0,
                    activity.dp(12))
                infoCard.addView(nameView)
                infoCard.addView(
                    PointsProductDetailActivity.createTextView(
                        activity,
                        "\u5e93\u5b58 " + product.stock + " \u4ef6",
                        13f, -0x777778, 8
                    )
                )
                activity.addToBody(infoCard)
                // The specification card is added only for non-blank text, and that text is
                // trimmed before display.
                if (product.specification.isNotBlank()) {
                    val specCard = activity.createCard()
                    specCard.addView(
                        PointsProductDetailActivity.createTextView(
                            activity,
                            "\u5546\u54c1\u89c4\u683c", 17f, 0, 4
                        )
                    )
                    val specText = PointsProductDetailActivity.createTextView(
                        activity,
                        product.specification.trim(),
                        15f, 0, 12
                    )
                    specText.setPadding(0, activity.dp(12), 0, 0)
                    specCard.addView(specText)
                    activity.addToBody(specCard)
                }
                val detailCard = activity.createCard()
                detailCard.addView(
                    PointsProductDetailActivity.createTextView(
                        activity,
                        "\u5546\u54c1\u8be6\u60c5", 17f, 0, 4
                    )
                )
                val descView = PointsProductDetailActivity.createTextView(
                    activity,
                    "", 15f, 0, 12
                )
                descView.setPadding(0, activity.dp(14), 0, 0)
                descView.setLineSpacing(activity.dp(4).toFloat(), 1f)
                detailCard.addView(descView)
                // Posting defers parsing until the view has been laid out; read immediately,
                // descView.width would still be 0 because the view was only just added.
                if (product.description.isBlank()) descView.text =
                    "\u6682\u65e0\u5546\u54c1\u8be6\u60c5"
                else descView.post {
                    // The description is HTML; its pictures load through PointsImageGetter at
                    // the laid-out text width.
                    descView.text = Html.fromHtml(product.description, Html.FROM_HTML_MODE_COMPACT, PointsImageGetter(activity, descView.width, descView), null)
                }
                activity.addToBody(detailCard)
                // Exchange is enabled only when stock is positive and a summary has been stored;
                // e.g. stock 3 with a failed summary and none stored earlier leaves the button
                // disabled.
                activity.exchange.text = if (product.stock > 0)
                    "\u7acb\u5373\u5151\u6362" else "\u6682\u65f6\u552e\u7f44"
                activity.exchange.isEnabled =
                    !(product.stock <= 0 || activity.pointsSummary == null)
            }
        }
        // On failure the body is replaced by a single retry button whose click goes to
        // PointsProductClickListener with kind 2, and the exchange label changes as well.
        productsResult.onFailure { e ->
            activity.exchange.text = "\u52a0\u8f7d\u5931\u8d25"
            activity.body.removeAllViews()
            val retryButton = Button(activity)
            retryButton.text = "\u52a0\u8f7d\u5931\u8d25\uff0c\u70b9\u51fb\u91cd\u8bd5"
            retryButton.setOnClickListener(PointsProductClickListener(activity, 2))
            activity.addToBody(retryButton)
            activity.showToast(e.message ?: "\u5546\u54c1\u52a0\u8f7d\u5931\u8d25")
        }
    }
}
