/*
 * Shows an image scaled to fit and centered, lets the user draw colored or mosaic strokes over it
 * by touch, and renders those strokes into a full-resolution copy. Touches build a Stroke whose
 * Path is in view coordinates, and finished strokes are kept in strokes and redrawn on every
 * onDraw. onDraw recomputes imageRect, which hit-testing, export scaling and the on-screen mosaic
 * shader all read, so strokes can only be exported after the image has been drawn at least once.
 * Mosaic strokes paint with a pixelated copy of the source, cached by block size and image size.
 */
package com.cysara.changliao.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import app.chat.ui.BrushTip
import app.chat.ui.EditTool
import app.chat.ui.Stroke

class ImageEditorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * The JVM names on the property setters keep them from clashing with the explicit setX
     * functions below, which have the same JVM signatures.
     */
    @set:JvmName("assignActiveTool")
    var activeTool: EditTool = EditTool.NONE
        set(value) { field = value; invalidate() }

    @set:JvmName("assignBrushColor")
    var brushColor: Int = Color.RED
    @set:JvmName("assignBrushWidth")
    var brushWidth: Float = 12f * resources.displayMetrics.density
    @set:JvmName("assignBrushTip")
    var brushTip: BrushTip = BrushTip.ROUND
    @set:JvmName("assignMosaicBlockSize")
    var mosaicBlockSize: Int = 28
        set(value) {
            // Out-of-range sizes are clamped, so 100 becomes 80 and 3 becomes 8; resetting the
            // cached size to -1 forces getMosaicBitmap to rebuild.
            field = value.coerceIn(8, 80)
            mosaicCacheBlockSize = -1
            invalidate()
        }

    var bitmap: Bitmap? = null
    var originalBitmap: Bitmap? = null

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * Paths here are in view coordinates, and each stroke keeps the tool, color, width and tip
     * that were active when it started.
     */
    val strokes = mutableListOf<Stroke>()
    private val imageRect = RectF()

    private var currentPath: Path? = null
    private var currentStroke: Stroke? = null

    private var mosaicBitmap: Bitmap? = null
    /**
     * -1 marks the cache as invalid, because it never equals a clamped block size.
     */
    private var mosaicCacheBlockSize: Int = -1

    // The editor's controls call these setter functions.
    fun setActiveTool(tool: EditTool) { activeTool = tool }
    fun setBrushColor(color: Int) { brushColor = color }
    fun setBrushWidth(width: Float) { brushWidth = width }
    fun setBrushTip(tip: BrushTip) { brushTip = tip }
    fun setMosaicBlockSize(size: Int) { mosaicBlockSize = size }

    fun setImage(bitmap: Bitmap) {
        // Both bitmap and originalBitmap point at this one immutable ARGB_8888 copy, so the
        // caller's bitmap is never drawn on.
        val copy = bitmap.copy(Bitmap.Config.ARGB_8888, false)
        originalBitmap = copy
        this.bitmap = copy
        reset()
    }

    fun reset() {
        strokes.clear()
        currentPath = null
        mosaicBitmap = null
        mosaicCacheBlockSize = -1
        invalidate()
    }

    /**
     * Returns null when no image is set; otherwise strokes are drawn onto a mutable copy, and the
     * displayed bitmap is left unchanged.
     */
    fun exportBitmap(): Bitmap? {
        val source = bitmap ?: return null
        val output = source.copy(Bitmap.Config.ARGB_8888, true)
        // With no strokes, or before any layout has given imageRect a width, the plain copy is
        // returned.
        if (strokes.isNotEmpty() && !(imageRect.width() <= 0f)) {
            val canvas = Canvas(output)
            // Example: a 2000x1000 bitmap shown in a 1080x540 rect at top 690 gives scale 1.85, so
            // the view point (540, 960) maps to (1000, 500).
            val scaleX = output.width / imageRect.width()
            val scaleY = output.height / imageRect.height()
            // Maps view coordinates of the strokes into bitmap coordinates.
            val matrix = Matrix().apply {
                setTranslate(-imageRect.left, -imageRect.top)
                postScale(scaleX, scaleY)
            }
            for (stroke in strokes) {
                // The path is copied so that the stored stroke stays in view coordinates for later
                // redraws.
                val path = Path(stroke.path)
                path.transform(matrix)
                drawStroke(
                    canvas,
                    Stroke(path, stroke.tool, stroke.color, stroke.width, stroke.tip),
                    output,
                    isExport = true
                )
            }
        }
        return output
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bmp = bitmap ?: return
        val viewW = width.toFloat()
        val viewH = height.toFloat()
        val bmpW = bmp.width.toFloat()
        val bmpH = bmp.height.toFloat()
        // Example: a 2000x1000 bitmap in a 1080x1920 view gives scale min(0.54, 1.92) = 0.54, a
        // 1080x540 draw size and a rect top of 690.
        val scale = minOf(viewW / bmpW, viewH / bmpH)
        val drawW = bmpW * scale
        val drawH = bmpH * scale
        imageRect.set((viewW - drawW) / 2f, (viewH - drawH) / 2f, (viewW + drawW) / 2f, (viewH + drawH) / 2f)
        canvas.drawBitmap(bmp, null, imageRect, paint)

        for (stroke in strokes) {
            drawStroke(canvas, stroke, bmp, isExport = false)
        }
        currentStroke?.let { drawStroke(canvas, it, bmp, isExport = false) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false lets touches reach the parent when no tool is active or the touch
        // starts outside the image; a stroke begun inside follows the finger out and ends on up.
        if (activeTool == EditTool.NONE) return false
        if (event.actionMasked == MotionEvent.ACTION_DOWN && !imageRect.contains(event.x, event.y)) return false

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Stops a scrolling parent from taking over the gesture while the user is drawing.
                parent?.requestDisallowInterceptTouchEvent(true)
                // The stroke shares this Path with currentPath, so each lineTo on a move grows the
                // stroke that onDraw shows live.
                val path = Path().apply { moveTo(event.x, event.y) }
                currentPath = path
                currentStroke = Stroke(
                    path = path,
                    tool = activeTool,
                    color = brushColor,
                    width = brushWidth,
                    tip = brushTip
                )
            }
            MotionEvent.ACTION_MOVE -> {
                currentPath?.lineTo(event.x, event.y)
            }
            MotionEvent.ACTION_UP -> {
                currentPath?.lineTo(event.x, event.y)
                // A stroke is committed only on up; a cancel drops it.
                currentStroke?.let { strokes.add(it) }
                currentPath = null
                currentStroke = null
                parent?.requestDisallowInterceptTouchEvent(false)
            }
            MotionEvent.ACTION_CANCEL -> {
                currentPath = null
                currentStroke = null
                parent?.requestDisallowInterceptTouchEvent(false)
            }
        }
        invalidate()
        return true
    }

    fun drawStroke(canvas: Canvas, stroke: Stroke, source: Bitmap, isExport: Boolean) {
        val path = stroke.path
        val drawPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            // A ROUND tip gets round joins and caps, and every other tip gets miter joins and
            // square caps.
            strokeJoin = if (stroke.tip == BrushTip.ROUND) Paint.Join.ROUND else Paint.Join.MITER
            strokeCap = if (stroke.tip == BrushTip.ROUND) Paint.Cap.ROUND else Paint.Cap.SQUARE
        }

        // Widths are stored in view pixels (the default is 12 dp), so export scales them by the
        // bitmap-to-rect ratio, the same factor exportBitmap applies to paths.
        val widthScale = if (isExport) {
            source.width / imageRect.width()
        } else {
            1f
        }
        drawPaint.strokeWidth = stroke.width * widthScale

        if (stroke.tool == EditTool.MOSAIC) {
            val mosaic = getMosaicBitmap(source)
            drawPaint.shader = BitmapShader(mosaic, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            // During export the paths are already in bitmap pixels, so the shader's default
            // identity matrix lines the mosaic up with the output.
            if (!isExport) {
                // On screen the shader must follow the scaled, centered image rect.
                val matrix = Matrix().apply {
                    setScale(imageRect.width() / source.width, imageRect.height() / source.height)
                    postTranslate(imageRect.left, imageRect.top)
                }
                (drawPaint.shader as BitmapShader).setLocalMatrix(matrix)
            }
        } else {
            drawPaint.color = stroke.color
        }
        canvas.drawPath(path, drawPaint)
    }

    private fun getMosaicBitmap(source: Bitmap): Bitmap {
        val cached = mosaicBitmap
        if (cached != null && mosaicCacheBlockSize == mosaicBlockSize && cached.width == source.width && cached.height == source.height) {
            return cached
        }
        // Example: a 1000x600 image with block size 28 shrinks to 35x21, then scales back up
        // without filtering into blocks about 28 px wide; maxOf keeps images smaller than one
        // block at 1 px.
        val smallWidth = maxOf(1, source.width / mosaicBlockSize)
        val smallHeight = maxOf(1, source.height / mosaicBlockSize)
        val small = Bitmap.createScaledBitmap(source, smallWidth, smallHeight, false)
        val result = Bitmap.createScaledBitmap(small, source.width, source.height, false)
        // createScaledBitmap can return its input when no resize is needed, so the small bitmap is
        // recycled only when it is a separate object.
        if (small !== result) small.recycle()
        mosaicBitmap = result
        mosaicCacheBlockSize = mosaicBlockSize
        return result
    }
}
