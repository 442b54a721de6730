/*
 * Runs an image editor screen. onCreate wires every tab, chip, slider, color swatch and undo/redo
 * control to listener objects that are given this activity plus an integer code, a color or a view
 * id. It then loads the picture named by the "source_image_uri" extra into the ImageEditorView.
 * Loading reads the picture's bounds first, picks a power-of-two sample size, decodes it a second
 * time and hands the bitmap to editor.setImage; any failure shows a toast and closes the screen.
 * The public methods below set the editor's active tool and the visibility, alpha and scale of the
 * controls, and they need editor to be assigned first.
 */
package com.cysara.changliao

import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import app.chat.ui.EditTool
import androidx.appcompat.app.AppCompatActivity
import app.ui.BrushColorClickListener
import app.ui.EditorSliderListener
import app.ui.ImageEditorClickListener
import app.ui.SeekBarListener
import com.cysara.changliao.ui.ImageEditorView

class ImageEditorActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate right after setContentView, so reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var editor: ImageEditorView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit2)
        editor = findViewById(R.id.imageEditorView)
        findViewById<View>(R.id.cutTab).setOnClickListener(ImageEditorClickListener(this,0))
        findViewById<View>(R.id.mosaicTab).setOnClickListener(ImageEditorClickListener(this,6))
        findViewById<View>(R.id.penSlider).setOnClickListener(ImageEditorClickListener(this,7))
        findViewById<View>(R.id.arrowFramedTab).setOnClickListener(ImageEditorClickListener(this,8))
        findViewById<View>(R.id.textTab).setOnClickListener(ImageEditorClickListener(this,9))
        findViewById<View>(R.id.stickerTab).setOnClickListener(ImageEditorClickListener(this,10))
        findViewById<View>(R.id.widthChip).setOnClickListener(ImageEditorClickListener(this,1))
        findViewById<View>(R.id.moreChip).setOnClickListener(ImageEditorClickListener(this,2))
        findViewById<View>(R.id.thicknessMinus).setOnClickListener(ImageEditorClickListener(this,3))
        findViewById<SeekBar>(R.id.thicknessSeekBar).setOnSeekBarChangeListener(SeekBarListener(0,EditorSliderListener(this,0)))
        findViewById<SeekBar>(R.id.zoomSeekBar).setOnSeekBarChangeListener(SeekBarListener(0,EditorSliderListener(this,1)))
        // Each swatch's view id is paired with its color, and both are passed to the swatch's
        // listener so a tap can carry the id back to selectColor.
        mapOf<Int, Int>(R.id.colorRed to Color.rgb(255, 59, 48), R.id.colorYellow to Color.rgb(255, 204, 0), R.id.colorGreen to Color.rgb(52, 199, 89), R.id.colorBlue to Color.rgb(10, 132, 255), R.id.colorWhite to Color.WHITE).forEach { (id, color) ->
            findViewById<View>(id).setOnClickListener(BrushColorClickListener(this,color,id))
        }
        findViewById<View>(R.id.undoButton).setOnClickListener(ImageEditorClickListener(this,4))
        findViewById<View>(R.id.redoButton).setOnClickListener(ImageEditorClickListener(this,5))
        // Starting state: the red swatch is enlarged, undo is at full alpha and redo is dimmed.
        selectColor(R.id.colorRed)
        setUndoEnabled(true)

        val uri = intent.getStringExtra("source_image_uri")?.let { Uri.parse(it) }
        // A missing or absent extra closes the screen without any message.
        if (uri == null) { finish(); return }
        // Any exception thrown while opening the stream, decoding or calling error() ends up in
        // onFailure.
        runCatching {
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // With inJustDecodeBounds set, only outWidth and outHeight are filled in, and no pixel
            // memory is allocated.
            contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
            var sample = 1
            // Integer division is used, so a 10000x6000 picture gives 10000 > 4096, then 5000 >
            // 4096, then 2500, and the loop stops at sample 4, decoding about 2500x1500.
            val max = 4096
            // Downsample by powers of two until the longer side fits within the limit
            while (maxOf(options.outWidth, options.outHeight) / sample > max) sample *= 2
            val decodeOptions = BitmapFactory.Options().apply { inSampleSize = sample }
            // A fresh stream is opened because the bounds pass has already read the first one; a
            // null stream or a null bitmap reaches error().
            contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, decodeOptions) }
                ?: error("无法读取图片")
        }
            .onSuccess(editor::setImage)
            .onFailure {
                Toast.makeText(this, "图片打开失败", Toast.LENGTH_SHORT).show()
                finish()
            }
    }

    /**
     * Clears the editor's tool, hides the option drawer and returns both chips to full alpha.
     */
    fun resetToolState() {
        editor.activeTool = EditTool.NONE
        findViewById<View>(R.id.optionDrawer).visibility=View.GONE
        findViewById<View>(R.id.widthChip).alpha=1f
        findViewById<View>(R.id.moreChip).alpha=1f
    }
    /**
     * Scales the swatch whose id matches to 1.25 and all the others to 1; an id that is not in the
     * list leaves all five at 1.
     */
    fun selectColor(checkedId: Int) { intArrayOf(R.id.colorRed,R.id.colorYellow,R.id.colorGreen,R.id.colorBlue,R.id.colorWhite).forEach { findViewById<View>(it).apply{val s=if(it==checkedId)1.25f else 1f;scaleX=s;scaleY=s} } }

    /**
     * The two alphas are always opposite: true gives undo 1 and redo 0.5, and false gives the
     * reverse.
     */
    fun setUndoEnabled(enabled: Boolean) { findViewById<View>(R.id.undoButton).alpha=if(enabled)1f else .5f; findViewById<View>(R.id.redoButton).alpha=if(!enabled)1f else .5f }
    /**
     * MOSAIC shows the mosaic drawer, its title and a highlighted moreChip; any other tool shows
     * the color drawer and a highlighted widthChip, with the other chip dimmed to 0.55.
     */
    fun showToolOptions(tool: EditTool) {
        editor.activeTool = tool
        findViewById<View>(R.id.optionDrawer).visibility = View.VISIBLE
        val mosaic = tool == EditTool.MOSAIC
        findViewById<View>(R.id.colorDrawer).visibility = if(mosaic) View.GONE else View.VISIBLE
        findViewById<View>(R.id.mosaicDrawer).visibility = if(mosaic) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.optionTitle).text = if(mosaic) "涂抹粗细" else "笔触粗细"
        findViewById<View>(R.id.widthChip).alpha = if(!mosaic) 1f else .55f
        findViewById<View>(R.id.moreChip).alpha = if(mosaic) 1f else .55f
    }

    companion object { const val DEFAULT_MODE = 0 }
}
