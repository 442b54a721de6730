/*
 * On click, applies this listener's fixed color to the editor's brush, then marks the swatch at
 * its index as selected.
 */
package app.ui

import android.view.View
import com.cysara.changliao.ImageEditorActivity

class BrushColorClickListener(private val imageEditorActivity: ImageEditorActivity, private val color: Int, private val index: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        imageEditorActivity.editor.setBrushColor(color)
        imageEditorActivity.selectColor(index)
    }
    // 画笔颜色
}
