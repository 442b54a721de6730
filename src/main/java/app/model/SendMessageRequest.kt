/*
 * Describes one outgoing message: a body and a msgtype that defaults to m.text, plus optional
 * media, album, reply, contact and mention fields. Every field except body has a default, so
 * callers set only what applies. Unused nullable fields stay null, while contactPrivileged,
 * mentionUserIds and mentionAll default to false, an empty list and false.
 */
package app.model

data class SendMessageRequest(
    val body: String,
    val msgtype: String = "m.text",
    val mediaUrl: String? = null,
    val thumbnailUrl: String? = null,
    val fileName: String? = null,
    val mimeType: String? = null,
    val fileSize: Long? = null,
    val images: List<AlbumImage>? = null,
    val clientMessageId: String? = null,
    val roundVideo: Boolean? = null,
    val replyToEventId: String? = null,
    val replyToBody: String? = null,
    val replyToSender: String? = null,
    val replyToSenderName: String? = null,
    val replyToMsgtype: String? = null,
    val replyToDurationSeconds: Long? = null,
    val contactUserId: String? = null,
    val contactUsername: String? = null,
    val contactDisplayName: String? = null,
    val contactAvatarUrl: String? = null,
    val contactPrivileged: Boolean = false,
    val mentionUserIds: List<Long> = emptyList(),
    val mentionAll: Boolean = false,
)
