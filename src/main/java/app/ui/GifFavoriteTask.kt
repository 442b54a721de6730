package app.ui

import app.model.GifFavorite
import app.model.MessageItem
import com.cysara.changliao.ChatActivity

/**
 * A favourite GIF tapped or confirmed in the chat. With replyTo (the reply target taken at click
 * time, possibly null) the GIF is sent, quoting that message; with only the GIF, as from the
 * remove dialog, it is taken off the GIF panel.
 */
class GifFavoriteTask private constructor(
    private val activity: ChatActivity,
    private val gif: GifFavorite,
    private val replyTo: MessageItem?,
    private val remove: Boolean,
) {
    constructor(activity: ChatActivity, gif: GifFavorite, replyTo: MessageItem?) : this(activity, gif, replyTo, false)

    constructor(activity: ChatActivity, gif: GifFavorite) : this(activity, gif, null, true)

    suspend fun run() {
        if (remove) {
            activity.removeGifFavorite(gif)
            return
        }
        activity.setGifPanelVisible(false)
        activity.clearQuote()
        activity.repository.sendMessage(activity.conversationId, gif, replyTo)
            .onSuccess {
                activity.adapter.addMessage(it.message)
                activity.scrollToBottom()
            }
            .onFailure { activity.showError(it.message) }
    }
}
