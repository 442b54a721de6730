/*
 * Holds one timeline message as an immutable value, with optional fields for media, albums,
 * replies, calls, contact cards, red packets and delivery state.
 */
package app.model

/**
 * Being a data class, equality, hashCode and copy cover every property, so items sharing an
 * eventId but differing in receiptStatus compare unequal, and updates go through copy. Parameters
 * without defaults, such as roomId, body, mediaUrl, the first three reply fields and timestamp,
 * must be passed explicitly, even as null.
 */
data class MessageItem(
    val eventId: String,
    val roomId: String?,
    val sender: String,
    val senderUserId: String? = null,
    val senderName: String? = null,
    val senderAvatarUrl: String? = null,
    val type: String,
    val body: String?,
    val msgtype: String?,
    val mediaUrl: String?,
    val thumbnailUrl: String? = null,
    val fileName: String? = null,
    val mimeType: String? = null,
    val fileSize: Long? = null,
    val images: List<AlbumImage>? = null,
    val roundVideo: Boolean = false,
    val replyToEventId: String?,
    val replyToBody: String?,
    val replyToSender: String?,
    val timestamp: Long?,
    val receiptStatus: String? = null,
    val edited: Boolean? = null,
    val localState: String? = null,
    val callId: String? = null,
    val callType: String? = null,
    val callStatus: String? = null,
    val durationSeconds: Long = 0,
    val contactUserId: String? = null,
    val contactUsername: String? = null,
    val contactDisplayName: String? = null,
    val contactAvatarUrl: String? = null,
    val contactPrivileged: Boolean = false,
    val redPacketId: String? = null,
    val greeting: String? = null,
    val exclusiveUserId: String? = null,
    val exclusiveName: String? = null,
    val replyToSenderName: String? = null,
    val replyToMsgtype: String? = null,
    val replyToDurationSeconds: Long = 0
)
