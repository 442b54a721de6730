/*
 * Maps a slider value onto the editor: kind 0 sets brush width to (value + 4) × density, so value
 * 6 at density 2 gives 20; any other kind sets the mosaic block size to value + 8.
 */
package app.ui

import com.cysara.changliao.ImageEditorActivity

internal class EditorSliderListener(
    private val activity: ImageEditorActivity,
    private val kind: Int,
) : Function1<Int, Unit> {
    override fun invoke(value: Int) {
        when (kind) {
            0 -> activity.editor.brushWidth =
                (value + 4) * activity.resources.displayMetrics.density

            else -> activity.editor.mosaicBlockSize = value + 8
        }
    }
}
