/*
 * Binds chat messages to recycled rows and keeps the adapter's own list of those messages. Callers
 * change the list only through methods such as setMessages, addMessage, replaceMessage, markFailed
 * and the receipt and pin updates. Each of these edits messages and then sends the matching
 * RecyclerView notify call. onBindViewHolder reads one MessageItem and configures a single shared
 * row layout for it: alignment, avatar, quoted reply, body text, media, voice, card, red packet,
 * receipt and send state. Because holders are reused, each bind first resets what an earlier bind
 * may have changed.
 */
package app.chat.ui

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.chat.actions.ActionCallback
import app.model.MessageItem
import app.media3.VideoCache
import app.media3.VoiceMessageCache
import app.ui.ActionClickListener
import app.ui.ActionClickListener2
import app.ui.listeners.PasswordClearListener
import app.image.ImageLoadListener
import coil.Coil
import coil.dispose
import coil.request.ImageRequest
import com.cysara.changliao.R

/**
 * Only the first nine callbacks, from onReply to onRedPacket, are passed to each MessageViewHolder
 * created in onCreateViewHolder. selfUserId and selfUsername both count as the current user, so a
 * sender matching either one is bound as an own message.
 */
class ChatAdapter(
    val context: Context,
    val selfUserId: String?,
    val selfUsername: String?,
    val onReply: ActionCallback,
    val onQuotedClick: ActionCallback,
    val onRetry: ActionCallback,
    val onCopy: ActionCallback,
    val onForward: ActionCallback,
    val onRecall: ActionCallback,
    val onDelete: ActionCallback,
    val onContact: ActionCallback,
    val onRedPacket: ActionCallback,
    val onGroupUser: ActionCallback,
    val onMentionUser: ActionCallback,
    val onPin: ActionCallback,
) : RecyclerView.Adapter<MessageViewHolder>() {

    /**
     * Backing list in display order. Row positions are indexes into it, so every structural edit
     * below must be followed by the matching notify call.
     */
    val messages = mutableListOf<MessageItem>()
    /**
     * Maps the new event id of a sent media message to the local item it replaced. The map is
     * filled only by replaceMessage and read only in onBindViewHolder.
     */
    private val mediaMessagesByEvent = mutableMapOf<String?, MessageItem>()
    /**
     * While true, notice rows also get the long-click menu; see the end of onBindViewHolder.
     */
    var refreshOnBind = false
    /**
     * Names, without the leading @, that are styled as clickable mentions in text messages.
     */
    var mentionedNames: Set<String> = emptySet()
    var highlightedIds: Set<String> = emptySet()
    /** Video URLs being downloaded, so a second tap does not start another download. */
    val downloadingVideoUrls = mutableSetOf<String>()
    /** Event ids pinned in this room; [pinsListener] hears every change of the pin list. */
    var pinnedIds: Set<String> = emptySet()
    var pinsListener: ((List<app.model.PinnedMessageItem>) -> Unit)? = null

    /** The list as shown, for callers that treat the adapter as a list adapter. */
    val currentList: List<MessageItem> get() = messages

    /**
     * Goes through setMessages, so submitting a list also prefetches its media and keeps earlier
     * read receipts.
     */
    fun submitList(list: List<MessageItem>) = setMessages(list)

    /** A receipt marks every own message up to the read event as read. */
    fun updateDeliveredTo(receipt: app.model.RealtimeReceiptEvent) {
        // A receipt for an event that is not loaded changes nothing.
        val index = messages.indexOfFirst { it.eventId == receipt.eventId }
        if (index < 0) return
        // A receipt with no status counts as read.
        val status = receipt.receiptStatus ?: "read"
        // The loop covers index 0 through the receipt's own row. Rows already "read" are skipped,
        // so a later receipt never overwrites a read state. Each changed row gets its own notify.
        for (i in 0..index) {
            val message = messages[i]
            if ((message.sender == selfUserId || message.sender == selfUsername) && message.receiptStatus != "read") {
                messages[i] = message.copy(receiptStatus = status)
                notifyItemChanged(i)
            }
        }
    }

    /**
     * The pin set holds only event ids. The whole list is redrawn because any row can gain or lose
     * its pin.
     */
    fun updatePins(event: app.model.RealtimeMessagePinsEvent) {
        pinnedIds = event.pins.map { it.eventId }.toSet()
        pinsListener?.invoke(event.pins)
        notifyDataSetChanged()
    }

    /**
     * Forces every visible row to rebind so pin state is read again.
     */
    fun observePinState() = notifyDataSetChanged()

    /**
     * Redraws only when at least one loaded message belongs to roomId; otherwise the call does
     * nothing.
     */
    fun updatePinState(roomId: String) {
        if (messages.any { it.roomId == roomId }) notifyDataSetChanged()
    }

    /** "HH:mm" of a message; server timestamps below 10^10 are seconds. */
    private fun formatTime(timestamp: Long?): String =
        ChatUtils.formatTime(timestamp?.let { if (it < 10_000_000_000L) it * 1000L else it })

    /**
     * Stable ids let RecyclerView match rows across notifyDataSetChanged by getItemId instead of
     * by position.
     */
    init {
        setHasStableIds(true)
    }

    override fun getItemCount() = messages.size
    /**
     * The id is the event id's hash. A message with no event id falls back to the identity hash of
     * the item object, so a copied item gets a different id.
     */
    override fun getItemId(position: Int): Long = messages[position].let { (it.eventId?.hashCode() ?: System.identityHashCode(it)).toLong() }

    /**
     * One layout serves every message type; viewType is not used, and the bind decides which parts
     * are visible.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_message, parent, false)
        return MessageViewHolder(this, view, onReply, onQuotedClick, onRetry, onCopy, onForward, onRecall, onDelete, onContact, onRedPacket)
    }

    /**
     * Binds in a fixed order: reset reused state, sender column, quoted reply, body text, meeting
     * card, send state, media, voice, time and receipt, then bubble styling. Notices come last and
     * override much of what came before.
     */
    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        val item = messages[position]
        // A sent media message keeps the locally cached copy it replaced
        val mediaItem = mediaMessagesByEvent[item.eventId] ?: item
        val chatAdapter = holder.chatAdapter
        val isSelf = item.sender == selfUserId || item.sender == selfUsername
        val isNotice = item.msgtype == "m.notice"

        // Cancels any avatar load still running for the previous message, so a late result cannot
        // land on this row.
        holder.avatarView.dispose()
        // The name view and the avatar share the sender's side and a circular background. The name
        // view shows an initial, and the avatar is shown over it only when a URL exists.
        listOf(holder.nameText, holder.avatarView).forEach { view ->
            val alignParams = view.layoutParams as android.widget.FrameLayout.LayoutParams
            alignParams.gravity = (if (isSelf) Gravity.END else Gravity.START) or Gravity.TOP
            view.layoutParams = alignParams
            view.clipToOutline = true
            view.setBackgroundResource(R.drawable.bg_avatar_circle)
        }
        holder.nameText.visibility = if (isNotice) View.GONE else View.VISIBLE
        // Picks the display name, then the id extracted from the sender, then "?". Only its first
        // character, upper-cased, is shown.
        val senderName = item.senderName ?: MessageViewHolder.extractUserId(item.sender) ?: "?"
        holder.nameText.text = senderName.firstOrNull()?.toString()?.uppercase() ?: "?"
        val avatarUrl = item.senderAvatarUrl?.takeIf { it.isNotBlank() }
        holder.avatarView.visibility = if (!isNotice && avatarUrl != null) View.VISIBLE else View.GONE
        if (!isNotice && avatarUrl != null) {
            val resolvedAvatarUrl = MessageViewHolder.toAbsoluteUrl(avatarUrl)
            val imageLoader = Coil.imageLoader(holder.avatarView.context)
            val request = ImageRequest.Builder(holder.avatarView.context)
                .data(resolvedAvatarUrl)
                .target(holder.avatarView)
                .crossfade(true)
                .listener(AvatarLoadListener(holder, 1))
                .build()
            imageLoader.enqueue(request)
        }
        // Notices get no click handlers on the name or avatar. Any listener left from a previous
        // bind is cleared by passing null.
        holder.nameText.setOnClickListener(if (!isNotice) MessageClickListener(chatAdapter, item, 0) else null)
        holder.avatarView.setOnClickListener(if (!isNotice) MessageClickListener(chatAdapter, item, 1) else null)

        // Reset block: every property a later branch may set is restored here, so a reused row
        // never shows the media, caption or click handlers of its last message.
        holder.playIcon.dispose()
        holder.playIcon.tag = item.eventId
        holder.playIcon.setImageDrawable(null)
        holder.playIcon.setBackgroundColor(android.graphics.Color.TRANSPARENT)
        holder.playIcon.scaleType = ImageView.ScaleType.FIT_CENTER
        holder.playIcon.visibility = View.VISIBLE
        holder.imageGrid.removeAllViews()
        holder.imageGrid.visibility = View.GONE
        holder.mediaContainer.setBackgroundColor(android.graphics.Color.TRANSPARENT)
        holder.mediaContainer.clipToOutline = false
        holder.setMediaSize(240, 180)
        holder.mediaContainer.setOnClickListener(null)
        holder.captionText.visibility = View.GONE
        holder.captionText.tag = null
        holder.captionText.textSize = 24f
        holder.durationText.setOnClickListener(null)
        // The player is kept only when this holder is already playing this same event, so
        // rebinding the playing row does not stop its audio.
        if (holder.playingEventId != item.eventId) {
            holder.releasePlayer()
        }

        // Bind the quoted reply card
        val hasReply = !item.replyToEventId.isNullOrBlank()
        // holder.voiceView carries the quoted reply card and its click handler, so it is shown
        // only when the message replies to another event.
        holder.voiceView.visibility = if (hasReply) View.VISIBLE else View.GONE
        val density = holder.itemView.resources.displayMetrics.density
        val metrics = holder.itemView.resources.displayMetrics
        if (hasReply) {
            // Linear search of the loaded messages. It fills reply fields the item lacks, and
            // stays null when the quoted message is not in the list.
            val fallbackMsg = chatAdapter.messages.find { it.eventId == item.replyToEventId }
            val senderName = item.replyToSenderName?.ifBlank { null }
                ?: fallbackMsg?.senderName?.ifBlank { null }
                ?: MessageViewHolder.extractUserId(item.replyToSender) ?: "原消息"
            val replyMsgtype = item.replyToMsgtype ?: fallbackMsg?.msgtype
            val replyDuration = item.replyToDurationSeconds.takeIf { it > 0 } ?: fallbackMsg?.durationSeconds?.takeIf { it > 0 }
            // Rows with a quote get a 220dp minimum bubble width so the card is not squeezed;
            // other rows reset it to 0.
            holder.container.minimumWidth = (220 * density).toInt()
            holder.quoteNameText.text = senderName
            // A quoted voice message is detected by its type or by its body being one of the two
            // voice labels. It is drawn as a fake waveform plus its length.
            val isVoiceReply = replyMsgtype == "m.audio" || item.replyToBody in listOf("语音", "[语音]")
            val replyText = if (!isVoiceReply) {
                item.replyToBody?.ifBlank { null }
                    ?: fallbackMsg?.body?.ifBlank { null }
                    ?: when (replyMsgtype) {
                        "m.image" -> "[图片]"
                        "m.video" -> "[视频]"
                        "m.gif" -> "[图片]"
                        "m.contact" -> "[名片]"
                        "m.red_packet" -> "[红包]"
                        "m.file" -> "[文件]"
                        "m.album" -> "[相册]"
                        else -> "[消息]"
                    }
            } else {
                val replyDur = replyDuration ?: 0L
                // Minutes and zero-padded seconds, for example 75 seconds gives "1:15". A missing
                // duration shows "0:00".
                val replyDurationStr = String.format("%d:%02d", replyDur / 60, replyDur % 60)
                "▶  ▂▅▃▆▂  $replyDurationStr"
            }
            holder.voiceLengthText.text = replyText
            holder.voiceView.setOnClickListener(MessagePartClickListener(holder, item, 0))
        } else {
            holder.container.minimumWidth = 0
            holder.voiceView.setOnClickListener(null)
        }

        val content = when (item.msgtype) {
            "m.notice" -> {
                // A recall notice is rewritten from the viewer's side: "you recalled" for own
                // messages, otherwise the sender's name or a generic "the other party".
                if (item.body == "撤回了一条消息") {
                    if (isSelf) "你撤回了一条消息" else "${item.senderName?.ifBlank { null } ?: "对方"}撤回了一条消息"
                } else {
                    var body = item.body ?: ""
                    // For join notices, names that contain "*" lose their spaces and other names
                    // are only trimmed. For example "X，Li * Ming、Wang Fang 加入了群聊" keeps prefix
                    // "X，" and becomes "Li*Ming、Wang Fang". The prefix is empty when no "，" is
                    // present.
                    if (body.contains(" 加入了群聊")) {
                        val prefixPart = body.substringBefore("，", "")
                        val prefix = if (prefixPart.isEmpty()) "" else "$prefixPart，"
                        val namePart = body.removePrefix(prefix).removeSuffix(" 加入了群聊")
                        val names = namePart.split("、").joinToString("、") { name ->
                            val n = name.trim()
                            if (n.contains("*")) n.replace(" ", "") else n
                        }
                        body = "$prefix$names 加入了群聊"
                    }
                    body
                }
            }
            "m.contact" -> ""
            "m.call" -> {
                val typeStr = if (item.callType == "video") "▣  视频通话" else "☎  语音通话"
                // A duration is shown whenever one exists or the call was hung up; otherwise
                // callStatus chooses the label. For example d = 3725 gives h 1, m 2, s 5, so
                // "1:02:05", and d = 65 gives "01:05".
                val statusStr = if (item.durationSeconds > 0 || item.callStatus == "hangup") {
                    val d = item.durationSeconds
                    val h = d / 3600
                    val m = (d % 3600) / 60
                    val s = d % 60
                    val tStr = if (h > 0) String.format("%d:%02d:%02d", h, m, s) else String.format("%02d:%02d", m, s)
                    "通话时长 $tStr"
                } else {
                    when (item.callStatus) {
                        "rejected" -> if (isSelf) "对方已拒接" else "已拒接"
                        "busy" -> "对方忙线"
                        "no_answer" -> if (isSelf) "未接听" else "未接来电"
                        "cancelled" -> if (isSelf) "已取消" else "对方已取消"
                        "connect_failed" -> "连接失败"
                        else -> "通话已结束"
                    }
                }
                "$typeStr\n$statusStr"
            }
            else -> item.body ?: ""
        }
        // The meeting card below widens timeText and adds line spacing, so both are reset on every
        // bind.
        holder.timeText.minWidth = 0
        holder.timeText.setLineSpacing(0f, 1f)
        // Mention spans apply only to m.text. Other types show the plain content string.
        val displayContent = if (item.msgtype == "m.text") {
            val spannable = SpannableString(content)
            val linkColor = holder.itemView.context.getColor(
                if (isSelf) R.color.text_link_self else R.color.text_link
            )
            // Only names present in chatAdapter.mentionedNames are styled. range.last is inclusive,
            // so the span end adds 1.
            Regex("@[\\p{L}\\p{N}_*.-]+").findAll(content).forEach { match ->
                val mention = match.value.removePrefix("@")
                val highlight = chatAdapter.mentionedNames.contains(mention)
                if (highlight) {
                    // For example "@amy" at characters 3 to 6 gets spans over 3 to 7.
                    spannable.setSpan(ForegroundColorSpan(linkColor), match.range.first, match.range.last + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    spannable.setSpan(StyleSpan(android.graphics.Typeface.BOLD), match.range.first, match.range.last + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    spannable.setSpan(ClickSpan(mention, chatAdapter), match.range.first, match.range.last + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            spannable
        } else content
        holder.timeText.text = displayContent
        // LinkMovementMethod is what routes taps to the ClickSpan mentions. Without it those spans
        // receive no clicks.
        holder.timeText.movementMethod = if (item.msgtype == "m.text") LinkMovementMethod.getInstance() else null
        // Only contact cards make the body text clickable; all other types clear the listener.
        holder.timeText.setOnClickListener(if (item.msgtype == "m.contact") MessagePartClickListener(holder, item, 1) else null)

        val meetingScheme = "changliao"
        // Matches the meeting scheme followed by two UUID path segments. The negative lookahead
        // rejects a match when more hex digits or dashes follow the second UUID.
        val meetingRegex = Regex("$meetingScheme://meeting/([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})/([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})(?![0-9a-fA-F-])")
        val meetingMatch = meetingRegex.find(content)
        val meetingLink = meetingMatch?.let { it.groupValues[1] to it.groupValues[2] }
        // A text message that contains a meeting link is redrawn as a card. The title and time
        // come from labelled lines in the body, with defaults when those lines are missing.
        if (meetingLink != null && item.msgtype == "m.text") {
            val titleLine = content.lines().find { it.startsWith("会议邀请：") }
            val title = titleLine?.removePrefix("会议邀请：")?.trim().orEmpty().ifBlank { "畅聊会议" }
            val timeLine = content.lines().find { it.startsWith("开会时间：") }
            val meetingTime = timeLine?.removePrefix("开会时间：")?.trim().orEmpty().ifBlank { "即刻开始" }
            val rawText = "会议邀请\n$title\n时间  ·  $meetingTime\n进入会议  ›"
            val richText = SpannableString(rawText)
            richText.setSpan(android.text.style.RelativeSizeSpan(0.75f), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            richText.setSpan(ForegroundColorSpan(Color.rgb(23, 123, 105)), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // Span offsets follow rawText's layout: the 4-character heading plus a newline puts
            // the title at 5. For example a 4-character title ends at 9, so the time line starts
            // at 10. With time "10:00" the time line is 12 characters and ends at 22.
            val titleStart = 5
            val titleEnd = titleStart + title.length
            richText.setSpan(StyleSpan(android.graphics.Typeface.BOLD), titleStart, titleEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            val timeStart = titleEnd + 1
            val timeTextStr = "时间  ·  $meetingTime"
            val timeEnd = timeStart + timeTextStr.length
            richText.setSpan(android.text.style.RelativeSizeSpan(0.8f), timeStart, timeEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            richText.setSpan(ForegroundColorSpan(Color.rgb(112, 128, 133)), timeStart, timeEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            val labelStart = rawText.indexOf("进入会议")
            richText.setSpan(ForegroundColorSpan(Color.rgb(23, 123, 105)), labelStart, rawText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            richText.setSpan(android.text.style.RelativeSizeSpan(0.85f), labelStart, rawText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // The card width is at least 280dp, capped at 70% of the screen width.
            holder.timeText.minWidth = minOf((280 * density).toInt(), (metrics.widthPixels * 0.7f).toInt())
            holder.timeText.setLineSpacing(5 * density, 1f)
            holder.timeText.text = richText
            // The movement method is cleared so the whole view's click listener handles taps and
            // opens the meeting.
            holder.timeText.movementMethod = null
            val (meetingId, inviteId) = meetingLink
            holder.timeText.setOnClickListener(ActionClickListener(15, holder, Pair(meetingId, inviteId)))
        }
        holder.statusText.visibility = View.VISIBLE
        // Any local state shows the status row. "failed" shows the retry text and makes the row
        // clickable; any other state shows the sending text with the bar.
        val showQuote = if (item.localState != null) View.VISIBLE else View.GONE
        holder.quoteView.visibility = showQuote
        val hasFailed = item.localState == "failed"
        holder.quoteText.text = if (hasFailed) "⚠ 发送失败，点击重试" else "正在发送…"
        holder.quoteText.setTextColor(holder.itemView.context.getColor(if (hasFailed) R.color.failed else R.color.systemText))
        holder.quoteBar.visibility = if (hasFailed) View.GONE else View.VISIBLE
        holder.quoteView.isClickable = hasFailed
        holder.quoteView.isFocusable = hasFailed
        holder.quoteView.setOnClickListener(if (hasFailed) MessagePartClickListener(holder, item, 2) else null)

        val isAlbum = item.msgtype == "m.album"
        // Album image URLs come first; if none are usable, the single mediaUrl is used. Both read
        // from mediaItem, so a just-sent message keeps showing its local files.
        val displayImages = (mediaItem.images ?: emptyList()).mapNotNull { image -> image.mediaUrl?.takeIf { it.isNotBlank() } }
            .ifEmpty { listOfNotNull(mediaItem.mediaUrl?.takeIf { it.isNotBlank() }) }
        // Image, GIF and video always count as media. An album counts only when it has at least
        // one usable URL.
        val hasMediaCover = (item.msgtype == "m.image" || item.msgtype == "m.gif" || item.msgtype == "m.video") || (isAlbum && displayImages.isNotEmpty())
        val hasVoice = (item.msgtype == "m.audio") && item.mediaUrl?.isNotBlank() == true
        val isContactCard = item.msgtype == "m.contact"
        val isRedPacket = item.msgtype == "m.red_packet"

        // The media area also needs a non-blank URL, so a media message without one shows only its
        // text.
        holder.mediaContainer.visibility = if (hasMediaCover && (item.mediaUrl?.isNotBlank() == true || displayImages.isNotEmpty())) View.VISIBLE else View.GONE

        holder.voiceContainer.visibility = if (hasVoice) View.VISIBLE else View.GONE
        holder.bubbleView.visibility = if (isContactCard) View.VISIBLE else View.GONE
        holder.selectionView.visibility = if (isRedPacket) View.VISIBLE else View.GONE

        // The body text is hidden for cards, red packets and blank bodies. It is also hidden when
        // the body is just a media or voice placeholder label.
        holder.timeText.visibility = if (!isContactCard && !isRedPacket && !item.body.isNullOrBlank() && !(hasMediaCover && item.body in listOf("照片", "图片", "视频", "相册")) && !(hasVoice && item.body in listOf("语音"))) View.VISIBLE else View.GONE
        holder.expiredIcon.dispose()
        // The contact card writes its name, id line and initial into the holder views named here.
        // The card avatar load is cancelled first at 325, so each bind starts clean.
        if (isContactCard) {
            val cardName = item.contactDisplayName ?: item.contactUsername ?: "会员"
            holder.senderText.text = cardName
            holder.forwardText.text = "用户 ID：${item.contactUserId ?: ""}"
            holder.replyText.text = cardName.firstOrNull()?.toString()?.uppercase() ?: "?"
            holder.expiredIcon.visibility = if (item.contactAvatarUrl?.isNotBlank() == true) View.VISIBLE else View.GONE
            val cardAvatarUrl = item.contactAvatarUrl
            if (cardAvatarUrl != null && cardAvatarUrl.isNotBlank()) {
                val resolvedCardAvatarUrl = MessageViewHolder.toAbsoluteUrl(cardAvatarUrl)
                val imageLoader = Coil.imageLoader(holder.expiredIcon.context)
                val request = ImageRequest.Builder(holder.expiredIcon.context)
                    .data(resolvedCardAvatarUrl)
                    .target(holder.expiredIcon)
                    .crossfade(true)
                    .listener(AvatarLoadListener(holder, 0))
                    .build()
                imageLoader.enqueue(request)
            }
            holder.bubbleView.setOnClickListener(MessagePartClickListener(holder, item, 3))
        } else {
            holder.bubbleView.setOnClickListener(null)
        }
        if (isRedPacket) {
            // A non-blank exclusiveName turns the packet into an exclusive one, and the detail
            // line names the recipient. The greeting falls back to the body with its packet label
            // prefixes removed, then to a default blessing.
            val exclusiveUser = item.exclusiveName?.ifBlank { null }
            val greeting = item.greeting?.ifBlank { null }
                ?: item.body?.removePrefix("[专属红包]")?.removePrefix("[红包]")?.trim().orEmpty()
            val pillText = if (exclusiveUser != null) "专属红包" else "红包"
            val detailText = if (exclusiveUser != null) {
                "发给 $exclusiveUser · ${greeting.ifBlank { "恭喜发财，大吉大利" }}"
            } else {
                greeting.ifBlank { "恭喜发财，大吉大利" }
            }
            holder.recallText.text = pillText
            holder.deleteText.text = detailText
            holder.selectionView.setOnClickListener(MessagePartClickListener(holder, item, 4))
        } else {
            holder.selectionView.setOnClickListener(null)
        }
        // Albums render through imageGrid; single images, GIFs and videos render into playIcon.
        if (holder.mediaContainer.visibility == View.VISIBLE) {
            if (isAlbum) {
                holder.playIcon.visibility = View.GONE
                holder.imageGrid.visibility = View.VISIBLE
                holder.bindImages(mediaItem, displayImages)
            } else {
                holder.playIcon.visibility = View.VISIBLE
                holder.imageGrid.visibility = View.GONE
                // The cached local URL from mediaMessagesByEvent wins over the item's own URL.
                val absoluteMediaUrl = MessageViewHolder.toAbsoluteUrl(mediaItem.mediaUrl ?: item.mediaUrl!!)
                if (item.msgtype == "m.image" || item.msgtype == "m.gif") {
                    val imageLoader = Coil.imageLoader(holder.playIcon.context)
                    val request = ImageRequest.Builder(holder.playIcon.context)
                        .data(absoluteMediaUrl)
                        .target(holder.playIcon)
                        .crossfade(true)
                        .placeholder(android.R.drawable.ic_menu_gallery)
                        .error(android.R.drawable.ic_menu_report_image)
                        .listener(ImageLoadListener(5, holder, item))
                        .build()
                    imageLoader.enqueue(request)
                } else {
                    // Round videos use a 220x220 center-cropped frame with clipping; other videos
                    // use 240x180 fitted.
                    if (item.roundVideo) {
                        holder.mediaContainer.setBackgroundResource(R.drawable.bg_round_video)
                        holder.mediaContainer.clipToOutline = true
                        holder.playIcon.scaleType = ImageView.ScaleType.CENTER_CROP
                        holder.setMediaSize(220, 220)
                    } else {
                        holder.mediaContainer.clipToOutline = false
                        holder.playIcon.scaleType = ImageView.ScaleType.FIT_CENTER
                        holder.setMediaSize(240, 180)
                    }
                    holder.playIcon.setBackgroundColor(holder.itemView.context.getColor(R.color.semanticDark))
                    holder.captionText.visibility = View.VISIBLE
                    // "↓" marks a remote video not yet present in VideoCache; a local or cached
                    // video shows "▶".
                    holder.captionText.text = if (absoluteMediaUrl.startsWith("http") && VideoCache.findVideoFile(holder.itemView.context, absoluteMediaUrl) == null) "↓" else "▶"
                    MessageViewHolder.loadMedia(holder.playIcon, absoluteMediaUrl, item.eventId, item.thumbnailUrl?.takeIf { it.isNotBlank() }?.let { MessageViewHolder.toAbsoluteUrl(it) })
                }
                holder.mediaContainer.setOnClickListener(PasswordClearListener(5, item, holder, absoluteMediaUrl, chatAdapter))
                if (item.msgtype == "m.image" || item.msgtype == "m.gif") {
                    // Only images and GIFs get a long-click listener on the media area.
                    holder.mediaContainer.setOnLongClickListener(MessageLongClickListener(holder, item, absoluteMediaUrl, 0))
                }
            }
        } else {
            holder.playIcon.dispose()
        }

        if (hasVoice) {
            val audioUrl = MessageViewHolder.toAbsoluteUrl(item.mediaUrl!!)
            // The control shows "…" while playbackActive is set, "■" while the player reports
            // playing, and "▶" otherwise.
            val isPlaying = holder.playbackActive || holder.mediaPlayer?.isPlaying == true
            // The waveform is seeded with the event id, so each voice message keeps the same shape
            // across rebinds.
            holder.durationText.text = if (holder.playbackActive) "…" else if (isPlaying) "■" else "▶"
            holder.waveformView.setMessageSeed(item.eventId)
            holder.durationText.setOnClickListener(ActionClickListener2(holder, item, audioUrl, 4))
        } else {
            holder.durationText.setOnClickListener(null)
        }

        // For example a timestamp of 1700000000 is below 10^10, so it is treated as seconds and
        // multiplied by 1000 before formatting.
        val timeStr = formatTime(item.timestamp)
        holder.statusText.text = timeStr
        // Looked up on every bind; the overlay text pairs the packet label with the time.
        val selectionOverlayText = holder.itemView.findViewById<android.widget.TextView>(R.id.selection_overlay_text)
        val pillText = if (!item.exclusiveName.isNullOrBlank()) "专属红包" else "红包"
        selectionOverlayText.text = "$pillText    $timeStr"
        // Red packets show their time in the overlay, so the normal time and receipt views are
        // hidden.
        if (isRedPacket) {
            holder.statusText.visibility = View.GONE
            holder.thumbnailView.visibility = View.GONE
        }
        // Receipt icons appear only on the user's own messages, red packets aside. "read" selects
        // the read icon and tint, and any other status shows as sent.
        if (isSelf && !isRedPacket) {
            val isRead = item.receiptStatus == "read"
            holder.thumbnailView.visibility = View.VISIBLE
            holder.thumbnailView.setImageResource(if (isRead) R.drawable.ic_read_receipt else R.drawable.ic_sent_receipt)
            holder.thumbnailView.imageTintList = android.content.res.ColorStateList.valueOf(
                holder.itemView.context.getColor(if (isRead) R.color.readReceipt else R.color.systemText)
            )
        } else {
            holder.thumbnailView.visibility = View.GONE
        }

        // Align the bubble to the start or end side
        val containerAlignParams = holder.container.layoutParams as android.widget.FrameLayout.LayoutParams
        containerAlignParams.gravity = if (isSelf) Gravity.END else Gravity.START
        // The 44dp margin sits on the side the bubble is aligned to, keeping it clear of the name
        // and avatar aligned to that same side. Notices get no margin.
        containerAlignParams.marginEnd = if (!isNotice && isSelf) (44 * density).toInt() else 0
        containerAlignParams.marginStart = if (!isNotice && !isSelf) (44 * density).toInt() else 0
        holder.container.layoutParams = containerAlignParams

        // Media-only means no quote and either a single non-album cover with hidden text or a red
        // packet. Such rows lose the bubble background, and lose padding and elevation only when
        // the text is hidden.
        val isMediaOnly = item.replyToEventId.isNullOrBlank() && ((hasMediaCover && !isAlbum && holder.timeText.visibility == View.GONE) || isRedPacket)
        holder.container.setBackgroundResource(if (isMediaOnly) android.R.color.transparent else if (isSelf) R.drawable.bg_bubble_self else R.drawable.bg_bubble_other)
        val bubblePadding = if (isMediaOnly && holder.timeText.visibility == View.GONE) 0 else (5 * density).toInt()
        holder.container.setPadding(bubblePadding, bubblePadding, bubblePadding, bubblePadding)
        holder.container.elevation = if (isMediaOnly && holder.timeText.visibility == View.GONE) 0f else 1f * density
        holder.timeText.setTextColor(holder.itemView.context.getColor(if (isSelf && !isRedPacket && !isContactCard) R.color.textOnPrimary else R.color.semanticDark))

        // Notices override the earlier branches: every part but the text is hidden, the text is
        // centered at 13sp, and the bubble becomes a padded, transparent, centered strip.
        if (isNotice) {
            holder.clearLongClick()
            holder.voiceView.visibility = View.GONE
            holder.quoteView.visibility = View.GONE
            holder.mediaContainer.visibility = View.GONE
            holder.voiceContainer.visibility = View.GONE
            holder.thumbnailView.visibility = View.GONE
            holder.statusText.visibility = View.GONE
            val systemParams = holder.container.layoutParams as android.widget.FrameLayout.LayoutParams
            systemParams.marginStart = 0
            systemParams.marginEnd = 0
            holder.timeText.visibility = View.VISIBLE
            holder.timeText.gravity = Gravity.CENTER
            holder.timeText.textSize = 13f
            holder.timeText.setTextColor(holder.itemView.context.getColor(R.color.noticeText))
            val centerLayoutParams = holder.container.layoutParams as android.widget.FrameLayout.LayoutParams
            centerLayoutParams.gravity = android.view.Gravity.CENTER_HORIZONTAL
            holder.container.layoutParams = centerLayoutParams
            holder.container.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            val systemPadding = (12 * density).toInt()
            val systemVertical = (5 * density).toInt()
            holder.container.setPadding(systemPadding, systemVertical, systemPadding, systemVertical)
            holder.container.elevation = 0f
            // Notices get a long-click menu only while chatAdapter.refreshOnBind is set.
            if (chatAdapter.refreshOnBind) {
                holder.bindLongClick(item)
            }
        } else {
            // Text gravity and size are restored here because a notice bind may have changed them
            // on this reused holder.
            holder.timeText.gravity = Gravity.START
            holder.timeText.textSize = 16f
            holder.bindLongClick(item)
        }
    }

    /**
     * Stops playback, cancels image loads and empties the album grid, so a recycled holder keeps
     * no media from its last message.
     */
    override fun onViewRecycled(holder: MessageViewHolder) {
        holder.releasePlayer()
        holder.playIcon.dispose()
        holder.imageGrid.removeAllViews()
        holder.avatarView.dispose()
    }

    /**
     * Returns false without changing anything when the event id is blank or already present.
     * Otherwise it appends, prefetches and notifies one inserted row at the end.
     */
    fun addMessage(item: MessageItem): Boolean {
        if (item.eventId.isNullOrBlank()) return false
        if (messages.any { it.eventId == item.eventId }) return false
        messages.add(item)
        prefetchMedia(listOf(item))
        notifyItemRangeInserted(messages.size - 1, 1)
        return true
    }

    /**
     * An unknown id is ignored. A known one is marked failed, so its bind shows the retry row.
     */
    fun markFailed(eventId: String) {
        val index = messages.indexOfFirst { it.eventId == eventId }
        if (index >= 0) {
            messages[index] = messages[index].copy(localState = "failed")
            notifyItemChanged(index)
        }
    }

    /**
     * Sets localState to "sending", which the bind shows as the sending status row.
     */
    fun markSending(eventId: String) {
        val index = messages.indexOfFirst { it.eventId == eventId }
        if (index >= 0) {
            messages[index] = messages[index].copy(localState = "sending")
            notifyItemChanged(index)
        }
    }

    /**
     * Returns -1 when the event is not loaded.
     */
    fun indexOfEvent(eventId: String): Int {
        return messages.indexOfFirst { it.eventId == eventId }
    }

    /**
     * Only media types are fetched. URLs are resolved to absolute form and de-duplicated, so each
     * URL is fetched once per call.
     */
    fun prefetchMedia(items: List<MessageItem>) {
        items.asSequence()
            .filter { it.msgtype == "m.image" || it.msgtype == "m.gif" || it.msgtype == "m.video" || it.msgtype == "m.audio" || it.msgtype == "m.album" || it.msgtype == "m.file" }
            .mapNotNull { it.mediaUrl }
            .map(::resolveMediaUrl)
            .distinct()
            .forEach { url ->
                VoiceMessageCache.fetchToCache(context, url, null)
            }
    }

    fun removeMessage(eventId: String) {
        val index = messages.indexOfFirst { it.eventId == eventId }
        if (index >= 0) {
            messages.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    /**
     * Swaps a row in place, for example a locally sent message for its server copy. Nothing
     * happens when oldEventId is not loaded.
     */
    fun replaceMessage(oldEventId: String, newItem: MessageItem) {
        val index = messages.indexOfFirst { it.eventId == oldEventId }
        if (index < 0) return

        val oldItem = messages[index]
        // When the old item used local files, it is remembered under the new event id, so the bind
        // keeps showing the local media instead of reloading it from the server.
        if ((oldItem.msgtype == "m.image" || oldItem.msgtype == "m.gif" || oldItem.msgtype == "m.video" || oldItem.msgtype == "m.album")) {
            if (isLocalMediaUrl(oldItem.mediaUrl) ||
                (oldItem.images?.any { isLocalMediaUrl(it.mediaUrl) } == true)) {
                mediaMessagesByEvent[newItem.eventId] = oldItem
            }
        }

        // If another row already carries the new event id, that row is removed so ids stay unique.
        // For example duplicateIndex 2 and index 5 shift the target to 4. Since two positions
        // changed, the whole list is redrawn.
        val duplicateIndex = messages.indexOfFirst { it.eventId == newItem.eventId && it.eventId != oldEventId }
        if (duplicateIndex >= 0) {
            messages.removeAt(duplicateIndex)
            val targetIndex = if (duplicateIndex < index) index - 1 else index
            messages[targetIndex] = newItem
            notifyDataSetChanged()
            return
        }

        messages[index] = newItem
        notifyItemChanged(index)
    }

    /**
     * Replaces the whole list. The old read ids are collected before the clear, so a message that
     * was already read stays read even if the new data carries an older receipt.
     */
    fun setMessages(data: List<MessageItem>) {
        prefetchMedia(data)
        val alreadyRead = messages.asSequence()
            .filter { it.receiptStatus == "read" }
            .map { it.eventId }
            .toSet()
        messages.clear()
        messages.addAll(data.map {
            if (alreadyRead.contains(it.eventId) && it.receiptStatus != "read") it.copy(receiptStatus = "read") else it
        })
        notifyDataSetChanged()
    }

    /**
     * Absolute http(s) URLs pass through unchanged. Otherwise the base URL and the path are joined
     * with exactly one slash, so "media/a.jpg" and "/media/a.jpg" give the same result.
     */
    fun resolveMediaUrl(url: String): String {
        return if (url.startsWith("http")) url else app.api.ApiUrls.baseUrl.trimEnd('/') + "/" + url.trimStart('/')
    }

    companion object {
        /**
         * True only for content, file and android.resource URLs; null returns false.
         */
        fun isLocalMediaUrl(url: String?): Boolean {
            return url?.startsWith("content://") == true ||
                    url?.startsWith("file://") == true ||
                    url?.startsWith("android.resource://") == true
        }
    }
}
