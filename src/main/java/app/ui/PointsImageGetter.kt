package app.ui

import android.graphics.drawable.Drawable
import android.graphics.drawable.LevelListDrawable
import android.text.Html
import android.widget.TextView
import com.cysara.changliao.PointsProductDetailActivity

class PointsImageGetter(val activity: PointsProductDetailActivity, val width: Int, val textView: TextView) : Html.ImageGetter {
    /**
     * Returns an empty placeholder at once, sized to the given width and 120 dp high. Only http
     * and https sources start a load. Others stay empty.
     */
    override fun getDrawable(source: String): Drawable {
        val levelListDrawable = LevelListDrawable()
        val dp = activity.dp(120)
        levelListDrawable.setBounds(0, 0, width, dp)
        val absoluteUrl = toAbsoluteUrl(source)
        if (absoluteUrl.startsWith("https://") || absoluteUrl.startsWith("http://")) {
            val newRequestBuilder = x2.a_2.a(activity)
            val imageData = H2.i(activity)
            imageData.f = absoluteUrl
            imageData.p = I2.e_2(I2.h_2(I2.a_2(width), I2.a_2(width)))
            imageData.g = A0.d_2(width, levelListDrawable, textView)
            imageData.q = null
            imageData.r = null
            imageData.s = null
            newRequestBuilder.b(imageData.b())
        }
        return levelListDrawable
    }
}
