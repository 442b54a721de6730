/*
 * Binds one chat message row: it looks up its child views once, lays out the image and video grid,
 * opens or downloads videos through VideoCache, builds the long-press menu and plays voice clips
 * with a MediaPlayer. Shared lists on chatAdapter drive several choices: downloadingVideoUrls
 * blocks duplicate downloads, pinnedIds picks the pin label, and the self ids decide ownership and
 * recall. Voice playback state lives in holder fields. startPlayback creates a player only while
 * playingEventId still names its event. releasePlayer cancels the pending stopRunnable, frees the
 * player and resets those fields, so any rebind or stop path can call it.
 */
package app.chat.ui

import android.app.AlertDialog
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.chat.actions.ActionCallback
import app.media3.VideoCache
import app.model.AlbumImage
import app.model.MessageItem
import app.ui.ActionClickListener
import app.ui.ProgressTextUpdater
import coil.load
import com.cysara.changliao.R
import com.cysara.changliao.ui.AudioWaveformView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import java.io.File
import kotlin.collections.emptyList
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import android.util.TypedValue

/**
 * The action callbacks are only stored here, so the listener objects built below can reach them
 * through this holder.
 */
class MessageViewHolder(
    @JvmField val chatAdapter: ChatAdapter,
    itemView: View,
    @JvmField val onReply: ActionCallback,
    @JvmField val onQuotedClick: ActionCallback,
    @JvmField val onRetry: ActionCallback,
    @JvmField val onCopy: ActionCallback,
    @JvmField val onForward: ActionCallback,
    @JvmField val onRecall: ActionCallback,
    @JvmField val onDelete: ActionCallback,
    @JvmField val onContact: ActionCallback,
    @JvmField val onRedPacket: ActionCallback
) : ViewHolder(itemView) {
    @JvmField val container: LinearLayout = itemView.findViewById(R.id.messageContainer)
    @JvmField val nameText: TextView = itemView.findViewById(R.id.nameText)
    @JvmField val avatarView: ImageView = itemView.findViewById(R.id.avatarView)
    @JvmField val timeText: TextView = itemView.findViewById(R.id.timeText)
    @JvmField val statusText: TextView = itemView.findViewById(R.id.statusText)
    @JvmField val thumbnailView: ImageView = itemView.findViewById(R.id.thumbnailView)
    @JvmField val mediaContainer: View = itemView.findViewById(R.id.mediaContainer)
    @JvmField val playIcon: ImageView = itemView.findViewById(R.id.playButton)
    @JvmField val imageGrid: GridLayout = itemView.findViewById(R.id.imageGrid)
    @JvmField val captionText: TextView = itemView.findViewById(R.id.captionText)
    @JvmField val voiceContainer: View = itemView.findViewById(R.id.voiceContainer)
    @JvmField val durationText: TextView = itemView.findViewById(R.id.voiceDuration)
    @JvmField val waveformView: AudioWaveformView = itemView.findViewById(R.id.voiceWaveform)
    @JvmField val voiceView: View = itemView.findViewById(R.id.voiceView)
    @JvmField val voiceHintText: TextView = itemView.findViewById(R.id.voiceHintText)
    @JvmField val voiceLengthText: TextView = itemView.findViewById(R.id.voiceLengthText)
    @JvmField val quoteView: View = itemView.findViewById(R.id.quoteView)
    @JvmField val quoteText: TextView = itemView.findViewById(R.id.quoteText)
    @JvmField val quoteBar: View = itemView.findViewById(R.id.quoteBar)
    @JvmField val bubbleView: View = itemView.findViewById(R.id.bubbleView)
    @JvmField val replyText: TextView = itemView.findViewById(R.id.replyText)
    @JvmField val replyIcon: ImageView = itemView.findViewById(R.id.replyIcon)
    @JvmField val senderText: TextView = itemView.findViewById(R.id.senderText)
    @JvmField val forwardText: TextView = itemView.findViewById(R.id.forwardText)
    @JvmField val selectionView: View = itemView.findViewById(R.id.selectionView)
    @JvmField val recallText: TextView = itemView.findViewById(R.id.recallText)
    @JvmField val deleteText: TextView = itemView.findViewById(R.id.deleteText)
    /**
     * Bound to the main looper, so stopRunnable and any other posted work run on the UI thread.
     */
    @JvmField val mainHandler = android.os.Handler(android.os.Looper.getMainLooper())
    @JvmField var mediaPlayer: android.media.MediaPlayer? = null
    /**
     * The event whose clip this holder is playing or preparing. startPlayback compares against it
     * before creating a player, and releasePlayer resets it to null.
     */
    @JvmField var playingEventId: String? = null
    @JvmField var playbackActive: Boolean = false
    @JvmField var isPreparing: Boolean = false
    @JvmField val quoteNameText: TextView = itemView.findViewById(R.id.quoteNameText)
    @JvmField val expiredIcon: ImageView = itemView.findViewById(R.id.expiredIcon)
    /** The voice play mark and the view that shows a video's download progress. */
    val playButton: TextView get() = durationText
    val progressView: AudioWaveformView get() = waveformView

    /**
     * A message counts as the user's own when the sender matches either the self user id or the
     * self username.
     */
    fun isOwnMessage(message: MessageItem): Boolean =
        message.sender == chatAdapter.selfUserId || message.sender == chatAdapter.selfUsername

    /** Frees the player; the play mark is left to the caller. */
    fun stopPlayback() {
        releasePlayer()
    }
    /**
     * Meant to be posted on mainHandler to end playback later. releasePlayer removes it first, so
     * a stale post cannot free a newer player.
     */
    @JvmField val stopRunnable: Runnable = Runnable { releasePlayer() }

    /**
     * Both values are dp and become pixels by the screen density, truncated. For example, 268 dp
     * at density 2.0 gives 536 px.
     */
    fun setMediaSize(dp: Int, dp2: Int) {
        val density = itemView.resources.displayMetrics.density
        mediaContainer.layoutParams = mediaContainer.layoutParams.apply {
            width = (dp * density).toInt(); height = (dp2 * density).toInt()
        }
    }

    fun openMedia(
        url: String,
        title: String,
        roundVideo: Boolean,
        progressView: TextView?
    ) {
        // A download of this url is already running, so a second tap neither opens the player nor
        // starts another download.
        if (url in chatAdapter.downloadingVideoUrls) return
        if (url.startsWith("http://") || url.startsWith("https://")) {
            // A cached copy is played from its local file, while the remote url is still passed as
            // the source url.
            val videoFile = VideoCache.findVideoFile(itemView.context, url)
            if (videoFile != null) {
                itemView.context.startActivity(videoIntent(itemView.context, Uri.fromFile(videoFile).toString(), title, roundVideo, url))
            } else {
                // The tag ties the progress text to this url. The old text size is kept and handed
                // to the callback, because the progress is shown at 18 sp.
                progressView?.tag = url
                val originalTextSize = progressView?.textSize
                progressView?.text = "0%"
                progressView?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                // The url is added before the download starts, so the check above rejects taps
                // made during the download.
                chatAdapter.downloadingVideoUrls.add(url)
                VideoCache.downloadVideo(
                    itemView.context,
                    url,
                    ProgressTextUpdater(progressView, url, 1),
                    VideoDownloadCallback(chatAdapter, url, progressView, originalTextSize, this, title, roundVideo)
                )
            }
        } else {
            // Non-http url is treated as a local path and opened without caching.
            itemView.context.startActivity(videoIntent(itemView.context, url, title, roundVideo, url))
        }
    }

    fun showMessageMenu(
        imageUrl: String,
        event: MessageItem
    ) {
        // The menu is built in this order: three fixed entries, a pin or unpin entry, recall only
        // when allowed, and delete last. Delete's position therefore depends on canRecall. The
        // same list goes to MessageMenuListener, so the listener receives the labels together with
        // the tapped index.
        val options = mutableListOf("回复", "保存图片", "转发")
        options.add(if (event.eventId in chatAdapter.pinnedIds) "取消置顶" else "置顶")
        checkLocalEvent(event)
        if (canRecall(event)) {
            options.add("撤回")
        }
        options.add("删除")
        AlertDialog.Builder(itemView.context)
            .setItems(options.toTypedArray(), MessageMenuListener(options, this, event, imageUrl, chatAdapter))
            .show()
    }

    fun bindImages(message: MessageItem, images: List<String>) {
        val density = itemView.resources.displayMetrics.density
        // Attachments are matched to urls by index. A missing attachment means no thumbnail and no
        // mime type.
        val attachments = message.images ?: emptyList<AlbumImage>()
        // An empty list still sizes the grid for one cell, but no cells are added. The grid shows
        // at most 9 cells.
        val imageCount = images.size.coerceAtLeast(1)
        val shownCount = imageCount.coerceAtMost(9)
        // One image uses 1 column, two or four images use 2 columns, and every other count uses 3.
        // For example, 5 images give 3 columns and 2 rows, so setMediaSize receives 2·2+3·88 = 268
        // by 1·2+2·88 = 178 dp.
        val columns = if (shownCount == 1) 1 else if (shownCount == 2 || shownCount == 4) 2 else 3
        val cellSize = (88 * density).toInt()
        val gap = (2 * density).toInt()
        val rows = (shownCount + columns - 1) / columns
        imageGrid.columnCount = columns
        imageGrid.rowCount = rows
        setMediaSize((columns - 1) * 2 + columns * 88, (rows - 1) * 2 + rows * 88)

        images.take(9).forEachIndexed { index, value ->
            val mediaUrl = toAbsoluteUrl(value)
            val attachment = attachments.getOrNull(index)
            val thumbnailUrl = attachment?.thumbnailUrl?.takeIf { it.isNotBlank() }?.let { toAbsoluteUrl(it) }
            val mimeType = attachment?.mimeType ?: ""
            // A cell is treated as video when its mime type starts with "video/" or its url ends
            // in .mp4, .mov or /video.
            val isVideo =
                mimeType.startsWith("video/") || value.endsWith(".mp4") || value.endsWith(".mov") || value.endsWith("/video")
            val frameLayout = FrameLayout(itemView.context)
            frameLayout.layoutParams = GridLayout.LayoutParams().apply {
                width = cellSize; height = cellSize
                rowSpec = GridLayout.spec(index / columns); columnSpec = GridLayout.spec(index % columns)
                setMargins(gap / 2, gap / 2, gap / 2, gap / 2)
            }
            val basicImageView = ImageView(itemView.context)
            basicImageView.scaleType = ImageView.ScaleType.CENTER_CROP
            basicImageView.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            if (isVideo) {
                // The tag marks which video this view shows. loadMedia checks it before placing a
                // frame that arrives late.
                basicImageView.tag = mediaUrl
                loadMedia(basicImageView, mediaUrl, mediaUrl, thumbnailUrl)
            } else {
                basicImageView.load(mediaUrl) {
                    crossfade(true)
                    placeholder(android.R.drawable.ic_menu_gallery)
                    error(android.R.drawable.ic_menu_report_image)
                }
            }
            frameLayout.addView(basicImageView)
            if (isVideo) {
                val textView = TextView(itemView.context)
                // "↓" while the remote video is not cached yet, "▶" once it can be played
                val text = if (mediaUrl.startsWith("http")) {
                    if (VideoCache.findVideoFile(itemView.context, mediaUrl) == null) "↓" else "▶"
                } else {
                    "▶"
                }
                textView.text = text
                textView.gravity = Gravity.CENTER
                textView.setTextColor(android.graphics.Color.WHITE)
                textView.textSize = 18f
                textView.setBackgroundResource(R.drawable.play_icon_bg)
                textView.layoutParams = FrameLayout.LayoutParams((56 * density).toInt(), (56 * density).toInt(), Gravity.CENTER)
                frameLayout.addView(textView)
            }
            frameLayout.setOnClickListener(
                ImageClickListener(isVideo, this, mediaUrl, message, frameLayout, images, attachments)
            )
            // Video cells get no long-press handler of their own.
            if (!isVideo) {
                frameLayout.setOnLongClickListener(
                    MessageLongClickListener(this, message, mediaUrl, 1)
                )
            }
            imageGrid.addView(frameLayout)
            // On the ninth cell (index 8), when there are more than 9 images, a "+N" overlay with
            // the same grid position replaces the cell. For example, 12 images show "+3", and
            // tapping the overlay gets the full list.
            if (index == 8 && imageCount > 9) {
                val textView = TextView(itemView.context)
                textView.text = "+${imageCount - 9}"
                textView.gravity = Gravity.CENTER
                textView.setTextColor(android.graphics.Color.WHITE)
                textView.textSize = 18f
                textView.setBackgroundColor(0x88000000.toInt())
                textView.layoutParams = frameLayout.layoutParams
                textView.setOnClickListener(ActionClickListener(14, this, images))
                imageGrid.removeView(frameLayout)
                imageGrid.addView(textView)
            }
        }
    }

    /**
     * One shared listener covers all eight views. clearLongClick resets the same set, so both
     * lists must change together.
     */
    fun bindLongClick(event: MessageItem) {
        val listener = MessageLongClickListener(event, this.chatAdapter, this)
        container.setOnLongClickListener(listener)
        timeText.setOnLongClickListener(listener)
        mediaContainer.setOnLongClickListener(listener)
        voiceContainer.setOnLongClickListener(listener)
        bubbleView.setOnLongClickListener(listener)
        selectionView.setOnLongClickListener(listener)
        voiceView.setOnLongClickListener(listener)
        itemView.setOnLongClickListener(listener)
    }

    fun canRecall(message: MessageItem): Boolean {
        // While refreshOnBind is set, every message is offered recall, with none of the checks
        // below.
        if (chatAdapter.refreshOnBind) return true
        // Notices, red packets, local or pending messages (local state or "local-" id) and other
        // users' messages are never recallable.
        if (
            message.msgtype == "m.notice" ||
            message.msgtype == "m.red_packet" ||
            message.localState != null ||
            message.eventId.startsWith("local-") ||
            message.sender != chatAdapter.selfUserId && message.sender != chatAdapter.selfUsername
        ) return false
        // A message without a timestamp is not recallable.
        val timestamp = message.timestamp ?: return false
        // timestamps below 10^10 are in seconds
        val timestampMillis = if (timestamp < 10_000_000_000L) {
            timestamp * 1000L
        } else {
            timestamp
        }
        // Recall is allowed for 120 000 ms (two minutes) after sending. For example, a stored
        // 1_700_000_000 becomes 1_700_000_000_000 ms. A timestamp later than the clock also
        // passes, because the difference is negative.
        return System.currentTimeMillis() - timestampMillis <= 120_000L
    }

    fun clearLongClick() {
        listOf(
            container, timeText, mediaContainer, voiceContainer,
            bubbleView, selectionView, voiceView, itemView
        ).forEach { it.setOnLongClickListener(null) }
    }

    fun releasePlayer() {
        // The pending stop is cancelled before the player is dropped. Errors from release are
        // swallowed so that the state reset below always runs.
        mainHandler.removeCallbacks(stopRunnable)
        runCatching { mediaPlayer?.release() }
        mediaPlayer = null
        playingEventId = null
        playbackActive = false
    }

    fun checkLocalEvent(message: MessageItem): String? {
        if (message.localState == null && !message.eventId.startsWith("local-")) {
            message.eventId in chatAdapter.highlightedIds
        }
        return null
    }

    companion object {
        /** Opens the video player on [playUri]; [sourceUrl] is the server copy the player can save. */
        @JvmStatic
        fun videoIntent(context: android.content.Context, playUri: String, title: String, roundVideo: Boolean, sourceUrl: String): android.content.Intent =
            android.content.Intent(context, com.cysara.changliao.VideoPlayerActivity::class.java)
                .putExtra(com.cysara.changliao.VideoPlayerActivity.EXTRA_REMOTE_URL, playUri)
                .putExtra(com.cysara.changliao.VideoPlayerActivity.EXTRA_SOURCE_URL, sourceUrl)
                .putExtra(com.cysara.changliao.VideoPlayerActivity.EXTRA_ROUND_VIDEO, roundVideo)
                .putExtra("title", title)

        @JvmStatic
        fun extractUserId(text: String?): String? {
            if (text.isNullOrBlank()) return null
            if (text.startsWith("@") && text.contains(':')) {
                return text.substring(1, text.indexOf(':'))
            }
            return text
        }

        /**
         * Relative paths are joined to ApiUrls.baseUrl with exactly one slash between them, so
         * "x/" and "/m/1" give "x/m/1". Urls with the listed schemes pass through unchanged.
         */
        @JvmStatic
        fun toAbsoluteUrl(url: String): String = if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("content://") && !url.startsWith("file://") && !url.startsWith("android.resource://")) {
            app.api.ApiUrls.baseUrl.trimEnd('/') + "/" + url.trimStart('/')
        } else url

        @JvmStatic
        fun startPlayback(holder: MessageViewHolder, event: MessageItem, voiceFile: File) {
            // A player is created only for the event the holder is still marked as playing.
            if (holder.playingEventId != event.eventId) return
            val mediaPlayer = android.media.MediaPlayer().also { holder.mediaPlayer = it }
            mediaPlayer.setDataSource(voiceFile.absolutePath)
            mediaPlayer.setOnPreparedListener(PlaybackPreparedListener(holder))
            mediaPlayer.setOnCompletionListener(PlaybackCompletionListener(holder))
            mediaPlayer.setOnErrorListener(PlaybackErrorListener(holder))
            // Preparation runs asynchronously. The prepared, completion and error listeners take
            // over from here with the same holder.
            mediaPlayer.prepareAsync()
        }

        @JvmStatic
        fun loadMedia(view: ImageView, videoUrl: String, fallbackUrl: String, thumbnailUrl: String?) {
            if (!thumbnailUrl.isNullOrBlank()) {
                view.load(thumbnailUrl) {
                    crossfade(true)
                    placeholder(android.R.drawable.ic_menu_gallery)
                    error(android.R.drawable.ic_media_play)
                }
                return
            }
            // The gallery placeholder covers the view until a cached or generated frame replaces
            // it.
            view.setImageResource(android.R.drawable.ic_menu_gallery)
            val thumbnailFile = VideoCache.findCachedThumbnail(view.context, videoUrl)
            if (thumbnailFile != null) {
                view.load(thumbnailFile) { crossfade(true) }
                return
            }
            // remote videos get a generated thumbnail only once they are cached
            if (videoUrl.startsWith("http://") || videoUrl.startsWith("https://")) {
                VideoCache.findVideoFile(view.context, videoUrl) ?: return
            }
            VideoCache.loadVideoAsync(view.context, videoUrl) { file ->
                // The frame is shown only while the view still belongs to this video.
                if (view.tag == fallbackUrl) {
                    val thumb = file?.let { VideoCache.findCachedThumbnail(view.context, videoUrl) }
                    if (thumb != null) view.load(thumb) { crossfade(true) }
                }
            }
        }
    }
}
