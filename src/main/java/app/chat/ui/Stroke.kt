package app.chat.ui

import android.graphics.Path

/**
 * One drawn stroke: its path plus the tool, color, width and tip used.
 */
data class Stroke(
    val path: Path,
    val tool: EditTool,
    val color: Int,
    val width: Float,
    /**
     * The brush tip used by this stroke.
     */
    val tip: BrushTip
)
