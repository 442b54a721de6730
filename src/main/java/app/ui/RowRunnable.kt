package app.ui

/**
 * Posted after a media tile is bound (kind 19, RoomMedia grid): once the row has been laid out,
 * the tile's height is set to its width so every tile stays square.
 */
class RowRunnable(private val kind: Int, private val holder: MemberViewHolder) : Runnable {
    override fun run() {
        val view = holder.itemView
        val width = view.width
        val params = view.layoutParams ?: return
        if (width > 0 && params.height != width) {
            params.height = width
            view.layoutParams = params
        }
    }
}
