/*
 * One page of messages with start and end cursors and paging flags.
 */
package app.model

data class MessagesPage(
    val messages: List<MessageItem>,
    val start: String?,
    val end: String?,
    val hasMore: Boolean,
    val hasOlder: Boolean = hasMore,
    val hasNewer: Boolean = false,
    val anchorEventId: String? = null
)
