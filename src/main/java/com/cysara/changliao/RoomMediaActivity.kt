/*
 * Screen for a room's images or videos: onCreate reads the room id and media type from the
 * launching intent, fills the header, and starts RoomMediaLoader in lifecycleScope. Taps reach
 * openMedia through bindMediaItem. openMedia either plays a cached video, or starts a download and
 * shows its progress in the tapped cell, or opens a full-screen preview built from mediaMessages,
 * or else jumps to the item's event in ChatActivity. resolveUrl turns stored media paths into
 * absolute URLs for both the cache lookup and the preview list.
 */
package com.cysara.changliao

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.api.ApiUrls
import app.chat2.ChatRepository
import app.media3.VideoCache
import app.model.RoomMediaItem
import androidx.appcompat.app.AppCompatActivity
import app.ui.DownloadVideoCallback
import app.ui.ProgressTextUpdater
import app.ui.RoomMediaLoader
import kotlinx.coroutines.launch

class RoomMediaActivity : AppCompatActivity() {
  lateinit var repository: ChatRepository

  lateinit var roomId: String

  lateinit var mediaType: String

  /**
   * URLs of videos whose download was started here; add() returning false turns a second tap on
   * the same video into a no-op while it is in the set.
   */
  val pendingDownloads = mutableSetOf<String>()

  val mediaTypes = setOf("images", "videos")

  /**
   * Source of the preview list; it starts empty, so an image tap before it is assigned finds no
   * URLs and falls through to the chat jump.
   */
  var mediaMessages: List<RoomMediaItem> = emptyList()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_room_media)
    repository = ChatRepository(this)
    roomId = intent.getStringExtra("room_id").orEmpty()
    mediaType = intent.getStringExtra("media_type").orEmpty()
    val title = intent.getStringExtra("title").orEmpty().ifBlank { "" }
    val roomTitle = intent.getStringExtra("room_title").orEmpty()

    // orEmpty above turns absent extras into blanks, so this one check closes the screen when
    // either the room id or the media type is missing.
    if (roomId.isBlank() || mediaType.isBlank()) {
      finish()
      return
    }

    val titleText = findViewById<TextView>(R.id.text_title)
    titleText.text = title

    val roomTitleText = findViewById<TextView>(R.id.text_room_title)
    roomTitleText.text = roomTitle

    findViewById<View>(R.id.button_back).setOnClickListener { finish() }
    // The literal exceeds Int range, so Kotlin types it as Long; toInt keeps its ARGB bits as the
    // signed Int that setBackgroundColor takes.
    findViewById<View>(R.id.header_bar).setBackgroundColor(0xFF0F1419.toInt())

    // Runs in lifecycleScope, so loading is cancelled when the activity is destroyed.
    lifecycleScope.launch(block = RoomMediaLoader(this))
  }

  /** A grid cell's tap (images / videos): opens the item, the cell's text shows download progress. */
  fun bindMediaItem(item: RoomMediaItem, view: TextView) = openMedia(item, view)

  // 根据类型决定播放、预览或跳转到聊天
  fun openMedia(
    item: RoomMediaItem,
    clickedView: TextView?,
  ) {
    // A video item, or any item on the videos screen, takes this branch; it returns even when the
    // URL can't be resolved, so videos never reach the image preview or the chat jump.
    if (item.msgtype == "m.video" || mediaType == "videos") {
      val playUrl = resolveUrl(item.mediaUrl)
      if (playUrl != null) {
        val title = item.body ?: item.fileName.orEmpty()
        // The lookup uses the resolved URL, the same key the download below is given.
        val cachedFile = VideoCache.findVideoFile(this, playUrl)
        if (cachedFile != null) { // 已缓存直接播放
          val localUri =
            Uri
              .fromFile(cachedFile)
              .toString()
          startActivity(
            VideoPlayerActivity.createIntent(
              this,
              localUri,
              title,
              false,
              playUrl,
            ),
          )
          return
        }
        // Only the first tap per URL starts a download; the cell's tag records which URL it now
        // tracks.
        if (pendingDownloads.add(playUrl)) {
          clickedView?.tag = playUrl
          // textSize reads pixels while the Float setter below takes sp; the saved pixel value is
          // handed to DownloadVideoCallback along with the title.
          val originalTextSize = clickedView?.textSize
          clickedView?.text = "0%"
          clickedView?.textSize = 18f
          VideoCache.downloadVideo(
            context = this,
            url = playUrl,
            onProgress = ProgressTextUpdater(clickedView, playUrl, 0),
            onResult =
              DownloadVideoCallback(
                this,
                playUrl,
                clickedView,
                originalTextSize,
                title,
              ),
          )
        }
      }
      return
    }
    // 图片类型进入全屏预览
    if (mediaType == "images" || item.msgtype == "m.image" || item.msgtype == "m.gif") {
      // Every non-video item with a URL, resolved, forms the preview list. If the tapped URL is
      // not in it, indexOf gives -1 and coerceAtLeast turns that into 0, so the preview opens at
      // the first image.
      val imageUrls =
        ArrayList(
          mediaMessages
            .filter { message ->
              message.msgtype != "m.video" && !message.mediaUrl.isNullOrBlank()
            }.mapNotNull { message -> resolveUrl(message.mediaUrl) },
        )
      val currentUrl = resolveUrl(item.mediaUrl)
      val startIndex = imageUrls.indexOf(currentUrl).coerceAtLeast(0)
      // An empty list falls through to opening the chat at the item's event.
      if (imageUrls.isNotEmpty()) {
        val intent =
          Intent(
            this,
            ImagePreviewActivity::class.java,
          ).putStringArrayListExtra(
            "image_urls",
            ArrayList(imageUrls),
          ).putExtra(
            "image_index",
            startIndex,
          ).putExtra(
            "image_url",
            imageUrls.getOrNull(startIndex),
          )
        startActivity(intent)
        return
      }
    }
    // 打开房间并围绕当前事件定位
    startActivity(
      ChatActivity
        .getCallingIntent(
          this,
          roomId,
          intent.getStringExtra("room_title").orEmpty(),
          0,
          null,
        ).putExtra("jump_event_id", item.eventId),
    )
  }

  companion object {
    @JvmStatic
    fun resolveUrl(url: String?): String? {
      // Null or blank gives null; a value starting with "http" is kept as is; anything else is
      // appended to ApiUrls.baseUrl without its leading slashes, e.g. "/media/a.jpg" becomes
      // baseUrl + "media/a.jpg".
      val cleaned = url?.takeIf { it.isNotBlank() } ?: return null
      return if (cleaned.startsWith("http")) {
        cleaned
      } else {
        ApiUrls.baseUrl + cleaned.trimStart('/')
      }
    }
  }
}
