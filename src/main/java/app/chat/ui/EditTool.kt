package app.chat.ui

/** The image editor's active tool. */
enum class EditTool { NONE, DRAW, MOSAIC }
