package app.chat.ui

/** The shape of the image editor's brush ends. */
enum class BrushTip { ROUND, SHARP }
