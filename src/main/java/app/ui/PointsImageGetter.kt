/*
 * Supplies drawables for images in HTML shown in a TextView on the points product detail screen.
 * It returns at once an empty LevelListDrawable sized to the given width and the height from
 * activity.dp(120). It then loads http or https sources with Coil and swaps the result in as level
 * 1 when it arrives.
 */
package app.ui

import android.graphics.drawable.Drawable
import android.graphics.drawable.LevelListDrawable
import android.text.Html
import android.widget.TextView
import coil.Coil
import coil.request.ImageRequest
import com.cysara.changliao.PointsProductDetailActivity

class PointsImageGetter(val activity: PointsProductDetailActivity, val width: Int, val textView: TextView) : Html.ImageGetter {
    override fun getDrawable(source: String): Drawable {
        val levelListDrawable = LevelListDrawable()
        val placeholderHeight = activity.dp(120)
        levelListDrawable.setBounds(0, 0, width, placeholderHeight)
        val absoluteUrl = DisplayUtils.toAbsoluteUrl(source)
        // Sources that do not resolve to http or https keep the blank placeholder.
        if (absoluteUrl.startsWith("https://") || absoluteUrl.startsWith("http://")) {
            val request = ImageRequest.Builder(activity)
                .data(absoluteUrl)
                .size(width, width)
                .target { drawable ->
                    // The loaded picture takes the full text width, keeping its aspect ratio, and
                    // the text is set again so the new height is laid out.
                    val height = if (drawable.intrinsicWidth > 0) width * drawable.intrinsicHeight / drawable.intrinsicWidth else placeholderHeight
                    // For example, a 600×300 picture at a width of 1080 gets a height of
                    // 1080*300/600 = 540. A zero intrinsic width falls back to the placeholder
                    // height.
                    drawable.setBounds(0, 0, width, height)
                    levelListDrawable.addLevel(1, 1, drawable)
                    levelListDrawable.setBounds(0, 0, width, height)
                    levelListDrawable.level = 1
                    textView.text = textView.text
                }
                .build()
            Coil.imageLoader(activity).enqueue(request)
        }
        return levelListDrawable
    }
}
