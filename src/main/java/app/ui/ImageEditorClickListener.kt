/*
 * Each editor button maps to one integer action. Tool buttons switch the options panel, brush
 * buttons set the tip, and the rotate, flip and crop actions rebuild the editor bitmap from the
 * current export. Undo drops the last stroke, the save button writes a JPEG and returns its
 * content URI to the caller, and any other value restores the original bitmap.
 */
package app.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.view.View
import android.widget.Toast
import androidx.core.content.FileProvider
import app.chat.ui.BrushTip
import app.chat.ui.EditTool
import com.cysara.changliao.ImageEditorActivity
import java.io.File

// Shared click handler for the editor's buttons; action tells which button it is.
class ImageEditorClickListener(
    private val activity: ImageEditorActivity,
    private val action: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (action) {
            0 -> activity.finish()
            1 -> activity.showToolOptions(EditTool.DRAW)
            2 -> activity.showToolOptions(EditTool.MOSAIC)
            3 -> {
                // A null export makes the save button do nothing, with no toast and no result.
                val result = activity.editor.exportBitmap() ?: return
                runCatching {
                    val outputDir = File(activity.cacheDir, "edited_images").apply { mkdirs() }
                    val outputFile = File(outputDir, "edited_${System.currentTimeMillis()}.jpg")
                    outputFile.outputStream().use { stream ->
                        check(result.compress(Bitmap.CompressFormat.JPEG, 92, stream))
                    }
                    // The URI authority is the package name plus ".fileprovider", so it must match
                    // the provider declared for this app.
                    FileProvider.getUriForFile(
                        activity,
                        activity.packageName + ".fileprovider",
                        outputFile
                    )
                }.onSuccess {
                    activity.setResult(Activity.RESULT_OK, Intent().putExtra("edited_image_uri", it.toString()))
                    activity.finish()
                }.onFailure {
                    Toast.makeText(activity, "图片保存失败", Toast.LENGTH_SHORT).show()
                }
            }
            // Selecting the round tip enables undo and the sharp tip disables it, so the two
            // buttons also toggle the undo control.
            4 -> { activity.editor.brushTip = BrushTip.ROUND; activity.setUndoEnabled(true) }
            5 -> { activity.editor.brushTip = BrushTip.SHARP; activity.setUndoEnabled(false) }
            6 -> {
                // Tool state is reset before exporting, and editor.reset() runs only after the new
                // bitmap is assigned.
                activity.resetToolState()
                val matrix = Matrix().apply { postRotate(90f) }
                val rotated = activity.editor.exportBitmap() ?: return
                // Rotating by 90 degrees swaps the dimensions, so a 1200x800 export becomes
                // 800x1200.
                activity.editor.bitmap = Bitmap.createBitmap(rotated, 0, 0, rotated.width, rotated.height, matrix, true)
                activity.editor.reset()
            }
            7 -> {
                activity.resetToolState()
                // A scale of -1 on x mirrors the image left to right, keeping its size.
                val matrix = Matrix().apply { postScale(-1f, 1f) }
                val flipped = activity.editor.exportBitmap() ?: return
                activity.editor.bitmap = Bitmap.createBitmap(flipped, 0, 0, flipped.width, flipped.height, matrix, true)
                activity.editor.reset()
            }
            8 -> {
                activity.resetToolState()
                val bitmap = activity.editor.exportBitmap() ?: return
                // This crops a centered square of the shorter side. For a 1200x800 image, size is
                // 800, the x offset is (1200-800)/2=200 and the y offset is 0.
                val size = minOf(bitmap.width, bitmap.height)
                activity.editor.bitmap = Bitmap.createBitmap(
                    bitmap,
                    (bitmap.width - size) / 2,
                    (bitmap.height - size) / 2,
                    size,
                    size
                )
                activity.editor.reset()
            }
            9 -> {
                // The guard makes undo a no-op on an empty stroke list, but the view is still
                // redrawn.
                if (activity.editor.strokes.isNotEmpty()) {
                    activity.editor.strokes.removeAt(activity.editor.strokes.lastIndex)
                }
                activity.editor.invalidate()
            }
            else -> {
                activity.resetToolState()
                // Any action outside 0 to 9 lands here and restores the original bitmap,
                // discarding the rotate, flip and crop results.
                activity.editor.bitmap = activity.editor.originalBitmap
                activity.editor.reset()
            }
        }
    }
}
