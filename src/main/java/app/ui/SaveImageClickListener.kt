/*
 * Saves the image on the pager's current page, with the index clamped to the list; without a
 * pager, it saves the one at startIndex.
 */
package app.ui

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import com.cysara.changliao.ImagePreviewActivity
import kotlin.ranges.coerceIn

class SaveImageClickListener(
    private val activity: ImagePreviewActivity,
    private val images: List<String>,
    private val pager: ViewPager2?,
    private val startIndex: Int,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        ImageSaver.saveImage(
            activity,
            images[pager?.currentItem?.coerceIn(0, images.lastIndex) ?: startIndex],
        )
    }
}
