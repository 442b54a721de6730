/*
 * onCreate reads the room from the intent, binds the views, registers the activity-result
 * launchers and builds the list, composer and attachment sheet. It then starts the message load,
 * and the room state, pin, own-name and GIF loads run in coroutines beside it. Realtime events
 * arrive through EventDispatcher only between onStart and onStop and are passed to
 * RoomEventHandler. Message loads are numbered by loadVersion, so only the newest load clears
 * loadingMessages. A media send first adds a "local-" bubble, uploads the file, then swaps in the
 * server's message or marks the bubble failed. That prefix also keeps unsent bubbles out of read
 * reports.
 */
package com.cysara.changliao

import android.Manifest
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recording
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.api.ApiUrls
import app.chat.actions.ActionCallback
import app.chat.ui.ChatAdapter
import com.cysara.changliao.ui.ChatSkeletonView
import app.chat.ui.MediaAdapter
import app.chat2.ChatRepository
import app.chat2.executeWithAuthCheck
import app.image.TaskFunction
import app.model.AlbumImage
import app.model.GifFavorite
import app.model.MarkReadRequest
import app.model.MessageItem
import app.model.PinnedMessageItem
import app.model.RoomProfile
import app.model.RoomProfileMember
import app.model.SendMessageRequest
import app.model.SendMessageResponse
import app.model.UserSummary
import app.notify.EventDispatcher
import app.scroll.ScrollHandler
import app.ui.AttachmentBarUpdater
import app.ui.ChatActivityListener
import app.ui.ChatClickListener
import app.ui.ChatClickListener2
import app.ui.ChatGifSender
import app.ui.ChatMessageLoader
import app.ui.ChatRoomStateLoader
import app.ui.ChatSendListener
import app.ui.ChatTouchListener
import app.ui.ClearHistoryCoroutine
import app.ui.FocusChangeListener
import app.ui.LoadHistoryMessagesTask
import app.ui.LongClickHandler
import app.ui.MediaSendCoroutine
import app.ui.MessageFadeRunnable
import app.ui.RoomEventHandler
import app.ui.ChatUiRunnable
import app.ui.TextWatchers
import app.ui.VideoThumbnailUploader
import app.ui.extractThumbnail
import app.ui.removeGifFavorite
import app.ui.prefillInput
import coil.load
import com.cysara.changliao.ui.TelegramEmojis
import com.tougee.recorderview.AudioRecordView
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * The chat screen of one room: the message list, the composer (text, mentions, quotes, emoji, GIF
 * favourites, photos and videos, voice and round video), pinned messages, calls and history.
 * The listeners, loaders and senders in app.ui do the work; this class holds the state they share.
 */
class ChatActivity : AppCompatActivity() {

    companion object {
        const val DEFAULT_FLAGS: Int = 0
        const val EXTRA_ROOM_ID = "roomId"
        const val EXTRA_TITLE = "title"
        const val EXTRA_UNREAD = "unread_count"
        const val EXTRA_FIRST_UNREAD = "first_unread_event_id"
        /**
         * Event to scroll to once the first page has loaded. onInitialLoaded prefers it over the
         * first unread event.
         */
        const val EXTRA_JUMP_EVENT = "jump_event_id"

        /**
         * Opens the room with an unread count of 0 and no first-unread event.
         */
        @JvmStatic
        fun createIntent(context: Context, roomId: String, title: String): Intent =
            getCallingIntent(context, roomId, title, 0, null)

        @JvmStatic
        fun getCallingIntent(context: Context, roomId: String, title: String, unread: Int, firstUnreadEventId: String?): Intent =
            Intent(context, ChatActivity::class.java)
                .putExtra(EXTRA_ROOM_ID, roomId)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_UNREAD, unread)
                .putExtra(EXTRA_FIRST_UNREAD, firstUnreadEventId)

        /**
         * These static wrappers take the activity as a parameter and forward to its members.
         */
        @JvmStatic fun refreshList(a: ChatActivity) { a.refreshEmptyState(); a.adapter.notifyDataSetChanged() }
        @JvmStatic fun showError(a: ChatActivity, message: String?) = a.showError(message)
        @JvmStatic fun updateUi(a: ChatActivity) { a.updateLoadingUi(); a.updateNewMessageIndicator() }
        @JvmStatic fun onMessageSent(a: ChatActivity) = a.onMessageSent()
        @JvmStatic fun restoreMessage(a: ChatActivity, item: MessageItem) {
            // The caption goes back into an empty input so the user can send it again.
            val body = item.body.orEmpty()
            // The caption is put back only when the input is empty, so text typed in the meantime
            // is not overwritten. The cursor goes to the end.
            if (body.isNotBlank() && a.messageInput.text.isNullOrEmpty()) {
                a.messageInput.setText(body)
                a.messageInput.setSelection(body.length)
            }
        }
        @JvmStatic fun scrollToLatest(a: ChatActivity) = a.scrollToBottom()
        @JvmStatic fun showSendError(a: ChatActivity, message: String?) = a.showSendError(message)
        @JvmStatic fun refreshPrivilegeState(a: ChatActivity) = a.updateHeader()

        /**
         * Forwards to sendMessageRequest, with eventId used as the local and client message id.
         */
        suspend fun sendVideoMessage(
            a: ChatActivity, fileUri: Uri, msgtype: String, body: String, roundVideo: Boolean,
            related: MessageItem?, eventId: String,
        ): Result<SendMessageResponse> = a.sendMessageRequest(fileUri, msgtype, body, roundVideo, related, eventId)

        /** Server paths ("/media/…", "media/…") become absolute against the base URL. */
        @JvmStatic
        fun resolveMediaUrl(url: String): String =
            if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("content://") ||
                url.startsWith("file://") || url.startsWith("android.resource://")) url
            else ApiUrls.baseUrl.trimEnd('/') + "/" + url.trimStart('/')
    }

    /** Completes the set-description step of a call's SDP exchange. */
    class SdpObserver(private val onSuccess: () -> Unit) : org.webrtc.SdpObserver {
        override fun onCreateSuccess(desc: org.webrtc.SessionDescription?) {}
        /**
         * Only a successful set-description step reports back. Creation callbacks and all failures
         * are ignored.
         */
        override fun onSetSuccess() = onSuccess()
        override fun onCreateFailure(error: String?) {}
        override fun onSetFailure(error: String?) {}
    }

    // ---- identity and room state ----
    lateinit var repository: ChatRepository
    /**
     * Empty until onCreate reads the intent. A blank id finishes the activity before any other
     * setup runs.
     */
    var roomId: String = ""
    val conversationId: String get() = roomId
    val chatId: String get() = roomId
    /**
     * Derived from roomId.hashCode() in onCreate, so the same room always gets the same number.
     * This number is what ClearHistoryCoroutine receives.
     */
    var currentSessionId: Int = 0
    val chatType: String = "room"
    val currentReplyTarget: MessageItem? get() = replyTarget
    var isGroupChat = false
    /**
     * startCall refuses to place a call while this is null.
     */
    var otherMemberUserId: Long? = null
    var groupInfo: RoomProfile? = null
    val roomProfile: RoomProfile? get() = groupInfo
    var pendingMentionEventId: String? = null
    var pendingJumpTarget: String? = null
    var timelineLoaded = false
    val hasNewerPage: Boolean get() = hasNewer
    lateinit var chatTitleText: TextView
    lateinit var chatMemberCountText: TextView
    /**
     * Set by applyAllMuted. It decides the input's enabled state and recordingAllowed.
     */
    private var allMuted = false

    // ---- message list ----
    lateinit var adapter: ChatAdapter
    val messageAdapter: ChatAdapter get() = adapter
    lateinit var messageRecyclerView: RecyclerView
    /**
     * The loader's raw items, of any type. renderMessages shows only the MessageItem entries among
     * them.
     */
    var messages: List<Any?> = emptyList()
    var selectedIndex = 0
    var pendingRefresh = false
    /**
     * The unfiltered copy saved by filterMessages and restored when the search query is cleared.
     */
    var messageList: List<MessageItem> = emptyList()
    var nextPage = 0
    var autoScroll = true
    var hasMore = true
    var loadingMessages = false
    lateinit var messageSkeleton: ChatSkeletonView
    var messagesLoaded = false
    var initialized = false
    /**
     * Each loadMessages or reloadMessages call increments this. A load whose captured number is no
     * longer current does not clear loadingMessages, and scrollToBottomIfCurrent ignores it.
     */
    var loadVersion = 0
    var pendingJumpPosition = 0
    var pendingAnchorEventId: String? = null
    var pendingScrollPosition = 0
    var scrollAnchored = false
    var needsBottomScroll = false
    /**
     * Say whether pages exist before and after the loaded window. hasNewer shows the
     * latest-messages button and makes jumpToBottom reload instead of scrolling.
     */
    var hasOlder = true
    var hasNewer = false
    /**
     * Incremented for each jump whose target must be fetched; the new value is passed to
     * LoadHistoryMessagesTask.
     */
    var latestRequestId = 0
    var pendingScrollToTarget = false
    var isPaginating = false
    var isLoadingHistory = false
    lateinit var latestMessagesButton: View
    val hasMoreHistory: Boolean get() = hasOlder
    var unreadCount = 0
    var isBackground = false
    var newMessageCount = 0
    var suppressAutoClear = false
    /**
     * The last event id reported as read. markVisibleRead sends nothing while the newest event
     * still equals it.
     */
    var lastEventId: String? = null
    var pendingEventId: String? = null
    /**
     * eventRunnable marks messages read on the main thread. onDestroy drops anything still posted
     * to this handler.
     */
    val eventHandler = Handler(Looper.getMainLooper())
    val eventRunnable = Runnable { markVisibleRead() }
    val hasNewerMessages: Boolean get() = hasNewer
    var loadingView: View? = null
    var pollingEnabled = false
    var isBusy = false
    var draftMessage: String? = null
    var pendingTarget: String? = null
    private lateinit var newMessageIndicator: TextView
    private lateinit var emptyView: TextView

    // ---- composer ----
    lateinit var messageInput: EditText
    lateinit var sendButton: View
    lateinit var recordButton: View
    lateinit var audioRecordView: AudioRecordView
    val mentionEnabled: Boolean get() = isGroupChat
    var mentionPickerOpen = false
    var mentionCandidates: List<RoomProfileMember>? = null
    /** My name as the server's copy of my messages gives it, for the ones still sending. */
    var ownName: String? = null
    var mentionStart = -1
    var mentionRange: IntRange? = null
    var suppressMentionEdit = false
    var isMentionPending = false
    lateinit var mentionPickerLauncher: ActivityResultLauncher<Intent>
    var replyTarget: MessageItem? = null
    var quoteMode = false
    var quotedText: String? = null
    var searchMode = false
    var pendingCount = 0
    var pendingText: String? = null
    var lastText: String? = null
    lateinit var emojiPanel: View
    var isEmojiPanelPinned = false
    private lateinit var quoteBar: View
    private lateinit var quotePreviewText: TextView
    /**
     * Lets fillEmojiPanel build the grid only once.
     */
    private var emojiPanelFilled = false

    // ---- attachments and GIFs ----
    var attachmentBusy = false
    lateinit var attachmentSheet: View
    lateinit var permissionLauncher: ActivityResultLauncher<Array<String>>
    lateinit var cameraPermissionLauncher: ActivityResultLauncher<String>
    private lateinit var cameraLauncher: ActivityResultLauncher<Uri>
    /**
     * The FileProvider uri that the camera app writes the photo to. startCamera sets it.
     */
    var cameraUri: Uri? = null
    lateinit var mediaAttachmentAdapter: MediaAdapter
    lateinit var attachmentComposerBar: View
    lateinit var sendSelectedAttachmentButton: View
    lateinit var attachmentSendBadge: TextView
    lateinit var attachmentTitle: TextView
    var pendingOriginalUri: Uri? = null
    private lateinit var imageEditorLauncher: ActivityResultLauncher<Intent>
    var isEditingImage = false
    lateinit var gifPicker: ActivityResultLauncher<String>
    var gifFavorites: List<GifFavorite> = emptyList()
    private lateinit var gifPanel: View
    private lateinit var gifList: LinearLayout

    // ---- recording ----
    var recordPressed = false
    var videoMode = false
    /**
     * Any camera counts, front or back.
     */
    val cameraAvailable: Boolean get() = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
    /**
     * Stays null until a round-video recording has actually started. stopVideoRecording checks it
     * to choose between stopping and cancelling.
     */
    var activeRecording: Recording? = null
    var videoStarting = false
    var videoResultHandled = false
    lateinit var videoRecordingOverlay: View
    lateinit var videoRecordTime: TextView
    lateinit var videoRecordHint: TextView
    lateinit var videoPreview: PreviewView
    var permissionRequested = false
    lateinit var recordPermissionsLauncher: ActivityResultLauncher<Array<String>>
    lateinit var audioPermissionLauncher: ActivityResultLauncher<String>
    val videoEnabled: Boolean get() = videoMode
    val cameraReady: Boolean get() = cameraAvailable
    var recordPending = false
    var cameraProvider: ProcessCameraProvider? = null
    var videoFile: File? = null
    /**
     * 0 means no recording is running. In that case recordTimerRunnable stops rescheduling itself.
     */
    var recordStartTime = 0L
    val uiHandler = Handler(Looper.getMainLooper())
    val recordTimerRunnable: Runnable = object : Runnable {
        override fun run() {
            if (recordStartTime <= 0L) return
            // Elapsed whole seconds are shown as m:ss; for example 75 s shows "● 1:15". The
            // runnable re-posts itself every second until recordStartTime is reset or its
            // callbacks are removed.
            val seconds = (System.currentTimeMillis() - recordStartTime) / 1000
            videoRecordTime.text = "\u25CF %d:%02d".format(seconds / 60, seconds % 60)
            uiHandler.postDelayed(this, 1000L)
        }
    }
    /**
     * False while the room is set to all-muted.
     */
    val recordingAllowed: Boolean get() = !allMuted
    var recorder: MediaRecorder? = null
    private var audioFile: File? = null
    private var audioStartMs = 0L
    var recordingFile: File? = null
    var recordingStartMs = 0L
    var recordingActive: Recording? = null
    val handler = Handler(Looper.getMainLooper())
    val recordingTicker = Runnable { }
    /** Releases the camera that a round-video recording was bound to. */
    class CameraRecordingHelper(private val provider: ProcessCameraProvider) {
        fun release() = provider.unbindAll()
    }
    /**
     * Each read wraps the current provider in a new helper. It is null while cameraProvider is
     * null.
     */
    val cameraRecordingHelper: CameraRecordingHelper? get() = cameraProvider?.let { CameraRecordingHelper(it) }
    var recordingCanceled = false

    // ---- pins and the rest ----
    var pinnedMessages: List<PinnedMessageItem> = emptyList()
    var pinnedIndex = 0
    lateinit var pinnedMessagesBar: TextView
    var pinnedScrollAnimator: ObjectAnimator? = null
    var redPacketPending = false

    /**
     * A single stored lambda, so the same object can be added in onStart and removed in onStop. It
     * reads roomEvents only when called, so the order of the two field initializers does not
     * matter.
     */
    private val realtimeListener: (String, String) -> Unit = { type, data -> roomEvents.invoke(type, data) }
    private val roomEvents = RoomEventHandler(0, this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        repository = ChatRepository(this)
        // Accepts both the "roomId" and the "room_id" extra. With neither, the blank id finishes
        // the screen.
        roomId = intent.getStringExtra(EXTRA_ROOM_ID) ?: intent.getStringExtra("room_id") ?: ""
        if (roomId.isBlank()) { finish(); return }
        currentSessionId = roomId.hashCode()
        unreadCount = intent.getIntExtra(EXTRA_UNREAD, 0)
        pendingJumpTarget = intent.getStringExtra(EXTRA_JUMP_EVENT)
        pendingMentionEventId = intent.getStringExtra(EXTRA_FIRST_UNREAD)
        // The unread count also serves as the pending jump position.
        if (unreadCount > 0) pendingJumpPosition = unreadCount

        // The views are bound before the list and composer setup that use them. The launchers are
        // registered here, during onCreate, because they must exist before the activity starts.
        bindViews()
        registerLaunchers()
        setupList()
        setupComposer()
        setupAttachments()

        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        // Falls back to the room id when no title was passed.
        setChatTitle(title.ifBlank { roomId })
        lifecycleScope.launch { prefillInput(this@ChatActivity) }
        // The initial load. The state, pin, own-name and GIF loads run beside it in their own
        // coroutines, so they may finish in any order.
        loadMessages(true)
        lifecycleScope.launch { ChatRoomStateLoader(this@ChatActivity, findViewById(R.id.chatCallButton)).run() }
        lifecycleScope.launch { loadPins() }
        // ownName labels the local bubbles of this user's own sends.
        lifecycleScope.launch { repository.fetchProfile().onSuccess { ownName = it.displayName ?: it.username } }
        loadGifPanel()
    }

    private fun bindViews() {
        chatTitleText = findViewById(R.id.chatTitleText)
        chatMemberCountText = findViewById(R.id.chatMemberCountText)
        messageRecyclerView = findViewById(R.id.messageRecyclerView)
        messageSkeleton = findViewById(R.id.messageSkeleton)
        latestMessagesButton = findViewById(R.id.latestMessagesButton)
        newMessageIndicator = findViewById(R.id.newMessageIndicator)
        emptyView = findViewById(R.id.chatEmptyText)
        loadingView = findViewById(R.id.chatLoading)
        pinnedMessagesBar = findViewById(R.id.pinnedMessagesBar)
        messageInput = findViewById(R.id.messageInput)
        sendButton = findViewById(R.id.sendButton)
        recordButton = findViewById(R.id.recordButton)
        audioRecordView = findViewById(R.id.audioRecordView)
        emojiPanel = findViewById(R.id.emojiPanel)
        quoteBar = findViewById(R.id.quoteBar)
        quotePreviewText = findViewById(R.id.quotePreviewText)
        attachmentSheet = findViewById(R.id.attachmentSheet)
        attachmentComposerBar = findViewById(R.id.attachmentComposerBar)
        sendSelectedAttachmentButton = findViewById(R.id.sendSelectedAttachmentButton)
        attachmentSendBadge = findViewById(R.id.attachmentSendBadge)
        attachmentTitle = findViewById(R.id.attachmentTitle)
        gifPanel = findViewById(R.id.gifPanel)
        gifList = findViewById(R.id.gifList)
        videoRecordingOverlay = findViewById(R.id.videoRecordingOverlay)
        videoRecordTime = findViewById(R.id.videoRecordTime)
        videoRecordHint = findViewById(R.id.videoRecordHint)
        videoPreview = findViewById(R.id.videoPreview)

        // ChatClickListener codes used here: 3 back, 6 more, 7 call, 9 pinned bar. The title uses
        // ChatClickListener2 code 0.
        findViewById<View>(R.id.chatBackButton).setOnClickListener(ChatClickListener(this, 3))
        findViewById<View>(R.id.chatMoreButton).setOnClickListener(ChatClickListener(this, 6))
        findViewById<View>(R.id.chatCallButton).setOnClickListener(ChatClickListener(this, 7))
        chatTitleText.setOnClickListener(ChatClickListener2(this, "", 0))
        pinnedMessagesBar.setOnClickListener(ChatClickListener(this, 9))
        latestMessagesButton.setOnClickListener { jumpToBottom() }
        newMessageIndicator.setOnClickListener { jumpToBottom() }
        findViewById<View>(R.id.quoteCancelButton).setOnClickListener { clearQuote() }
    }

    private fun registerLaunchers() {
        // Each result goes to ChatActivityListener with its own code: 1 media permissions, 2
        // record permissions, 3 mention picker, 5 camera photo, 4 image editor, 8 camera
        // permission, 9 audio permission.
        permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            ChatActivityListener(this, 1).onActivityResult(grants)
        }
        recordPermissionsLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            ChatActivityListener(this, 2).onActivityResult(grants)
        }
        // mentionPickerOpen is cleared before the listener runs, whatever the result.
        mentionPickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            mentionPickerOpen = false
            ChatActivityListener(this, 3).onActivityResult(result)
        }
        cameraLauncher = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
            ChatActivityListener(this, 5).onActivityResult(ok)
        }
        // A null uri (the picker was cancelled) sends nothing.
        gifPicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) lifecycleScope.launch { ChatGifSender(this@ChatActivity, uri).send() }
        }
        imageEditorLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            ChatActivityListener(this, 4).onActivityResult(result)
        }
        cameraPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            ChatActivityListener(this, 8).onActivityResult(granted)
        }
        audioPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            ChatActivityListener(this, 9).onActivityResult(granted)
        }
    }

    /**
     * Each adapter callback carries this activity, the named member with a void signature taking
     * one Object, and an id. The ids are those used in setupList.
     */
    private fun callback(name: String, id: Int) =
        ActionCallback(1, this, ChatActivity::class.java, name, "$name(Ljava/lang/Object;)V", 0, id)

    private fun setupList() {
        adapter = ChatAdapter(
            this, repository.prefs.matrixUserId, repository.prefs.username,
            callback("onReply", 16), callback("onQuotedClick", 17), callback("onRetry", 3),
            callback("onCopy", 4), callback("onForward", 5), callback("onRecall", 6),
            callback("onDelete", 7), callback("onContact", 8), callback("onRedPacket", 9),
            callback("onGroupUser", 10), callback("onMentionUser", 11), callback("onPin", 12),
        )
        // stackFromEnd keeps a short list anchored at the bottom, next to the composer.
        messageRecyclerView.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        messageRecyclerView.adapter = adapter
        // "暂无消息" follows the list: a sent, received or removed message updates it.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = refreshEmptyState()
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = refreshEmptyState()
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = refreshEmptyState()
        })
        // A pin list pushed by the adapter replaces the current one and resets the bar to its
        // first pin.
        adapter.pinsListener = { pins ->
            pinnedMessages = pins
            pinnedIndex = 0
            refreshPinnedBar()
        }
        messageRecyclerView.addOnScrollListener(ScrollHandler(1, this))
        messageRecyclerView.setOnTouchListener(ChatTouchListener(this, 0))
    }

    private fun setupComposer() {
        sendButton.setOnClickListener(ChatClickListener(this, 2))
        // The image send button on the right acts like the send button (code 2).
        findViewById<View>(R.id.imageSendButtonRight).setOnClickListener(ChatClickListener(this, 2))
        messageInput.setOnEditorActionListener(ChatSendListener(this))
        messageInput.addTextChangedListener(TextWatchers(0, this))
        messageInput.onFocusChangeListener = FocusChangeListener(0, this)
        findViewById<View>(R.id.attachButton).setOnClickListener(ChatClickListener(this, 5))
        findViewById<View>(R.id.emojiButton).setOnClickListener { toggleEmojiPanel() }
        findViewById<View>(R.id.gifButton).setOnClickListener { setGifPanelVisible(gifPanel.visibility != View.VISIBLE) }
        findViewById<View>(R.id.gifAddButton).setOnClickListener(ChatClickListener(this, 12))
        findViewById<View>(R.id.redPacketButton).setOnClickListener(ChatClickListener(this, 8))
        findViewById<View>(R.id.voiceModeButton).setOnClickListener { setVoiceMode(audioRecordView.visibility != View.VISIBLE) }
        audioRecordView.callback = object : AudioRecordView.Callback { // voice mode's recorder: hold, release to send, slide to cancel
            // Returns false and asks for RECORD_AUDIO when it is missing, so a press without the
            // permission only requests it.
            override fun isReady(): Boolean = (ContextCompat.checkSelfPermission(this@ChatActivity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                .also { if (!it) audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO) }
            override fun onRecordStart() = startAudioRecording()
            override fun onRecordEnd() = finishAudioRecording(true)
            override fun onRecordCancel() = finishAudioRecording(false)
        }
        // A long press starts recording through ChatUiRunnable code 4 and consumes the press.
        recordButton.setOnLongClickListener { ChatUiRunnable(this, 4).run(); true }
        recordButton.setOnClickListener(app.ui.ChatToggleListener(this, videoMode)) // a tap switches voice / round video
        recordButton.setOnTouchListener(ChatTouchListener(this, 1))
        ViewCompat.setOnApplyWindowInsetsListener(messageInput, ChatActivityListener(this, 0))
        sendButton.visibility = View.GONE
    }

    private fun setupAttachments() {
        // The attachment grid is 3 columns wide. The two AttachmentBarUpdater kinds, 0 and 1, are
        // its remaining callbacks.
        mediaAttachmentAdapter = MediaAdapter(
            TaskFunction(5, this), callback("bindCameraPreview", 13),
            AttachmentBarUpdater(this, 0), AttachmentBarUpdater(this, 1),
        )
        findViewById<RecyclerView>(R.id.attachmentRecycler).apply {
            layoutManager = GridLayoutManager(this@ChatActivity, 3)
            adapter = mediaAttachmentAdapter
        }
        sendSelectedAttachmentButton.setOnClickListener { sendSelectedAttachments() }
        findViewById<View>(R.id.attachmentCloseButton).setOnClickListener(ChatClickListener(this, 15))
        attachmentComposerBar.visibility = View.GONE
    }

    override fun onStart() {
        super.onStart()
        isBackground = false
        // A blank room never registers for events, matching the early finish in onCreate.
        if (roomId.isBlank()) return
        EventDispatcher.addListener(realtimeListener)
    }

    override fun onResume() {
        super.onResume()
        // Skipped when setupList has not run.
        if (!::adapter.isInitialized) return
        // A pending red-packet flag is used up here: one reload, scrolled to the bottom.
        if (redPacketPending) {
            redPacketPending = false
            reloadMessages(true)
        }
        // Every return to the screen reports the newest visible message as read.
        markVisibleRead()
    }

    override fun onStop() {
        isBackground = true
        // Removes the same lambda that was added in onStart, so no realtime events arrive while
        // the screen is hidden.
        EventDispatcher.removeListener(realtimeListener)
        super.onStop()
    }

    override fun onDestroy() {
        // Pending timer ticks and read marks are dropped, so none runs after destruction. A
        // recorder still open is released, and any error from that is ignored.
        uiHandler.removeCallbacksAndMessages(null)
        eventHandler.removeCallbacksAndMessages(null)
        pinnedScrollAnimator?.cancel()
        recorder?.runCatching { release() }
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Back first closes any open panel, then a pending quote, and only then the screen.
        when {
            emojiPanel.visibility == View.VISIBLE || gifPanel.visibility == View.VISIBLE ||
                attachmentSheet.visibility == View.VISIBLE -> dismissPanels()
            replyTarget != null -> clearQuote()
            else -> super.onBackPressed()
        }
    }

    // ---------------------------------------------------------------- header

    fun setChatTitle(title: String) {
        chatTitleText.text = title
        setTitle(title)
    }

    fun applyAllMuted(muted: Boolean) {
        allMuted = muted
        val own = groupInfo?.currentUserRole
        // Owners and admins can still type under an all-member mute. With no room profile yet the
        // role is null, so the input is blocked. For example, muted=true with role "MEMBER"
        // disables the input and shows the hint 全员禁言中.
        val blocked = muted && own != "OWNER" && own != "ADMIN"
        messageInput.isEnabled = !blocked
        messageInput.hint = if (blocked) "全员禁言中" else "发送消息"
        mentionCandidates = groupInfo?.members
    }

    fun updateHeader() {
        // The member count shows only in group chats whose profile has loaded.
        chatMemberCountText.visibility = if (isGroupChat && groupInfo != null) View.VISIBLE else View.GONE
        refreshPinnedBar()
    }

    fun refreshUi(scroll: Boolean) {
        refreshEmptyState()
        if (scroll) scrollToBottom()
    }

    fun refreshToolbar() {
        chatMemberCountText.visibility = if (isGroupChat && groupInfo != null) View.VISIBLE else View.GONE
    }

    fun openDetails() {
        startActivity(
            Intent(this, ProfileActivity::class.java)
                .putExtra("room_id", roomId)
                .putExtra("title", chatTitleText.text.toString())
        )
    }

    // ---------------------------------------------------------------- list

    fun loadMessages(initial: Boolean = false) {
        loadingMessages = true
        // Each call takes a new number. If loads 3 and 4 overlap, load 3 finishes to find
        // loadVersion at 4 and leaves loadingMessages set for load 4 to clear.
        val version = ++loadVersion
        lifecycleScope.launch {
            try {
                ChatMessageLoader(initial, this@ChatActivity, false, version, false, true).load()
                // Reached only when the loader returns without throwing.
                timelineLoaded = true
            } finally {
                if (version == loadVersion) loadingMessages = false
                // The spinner hides when any load finishes, current or not.
                loadingView?.visibility = View.GONE
            }
        }
    }

    fun reloadMessages(scrollToBottom: Boolean = true) {
        loadingMessages = true
        val version = ++loadVersion
        lifecycleScope.launch {
            try {
                // A reload always reads the newest page from the server.
                ChatMessageLoader(false, this@ChatActivity, true, version, false, scrollToBottom).load()
            } finally {
                if (version == loadVersion) loadingMessages = false
            }
        }
    }

    fun refresh(force: Boolean) {
        pendingRefresh = false
        if (force) renderMessages() else refreshEmptyState()
    }

    fun renderMessages() {
        // Items in messages that are not MessageItem are dropped before they reach the adapter.
        adapter.setMessages(messages.filterIsInstance<MessageItem>())
        refreshEmptyState()
    }

    fun refreshMessages() {
        adapter.setMessages(messageList)
        refreshEmptyState()
    }

    fun filterMessages(query: String) {
        // A snapshot of what the adapter shows now, taken before any filtering.
        val all = adapter.messages.toList()
        if (query.isBlank()) {
            searchMode = false
            // An empty query restores the saved full list. If no list was saved, the adapter is
            // left as it is.
            if (messageList.isNotEmpty()) adapter.setMessages(messageList)
        } else {
            searchMode = true
            // The first search saves the full list, so later queries filter the whole history and
            // not the previous result. For example, "hi" and then "hello" are both matched against
            // messageList.
            if (messageList.isEmpty()) messageList = all
            // A case-insensitive substring match on the body. Messages without a body never match.
            adapter.setMessages(messageList.filter { it.body?.contains(query, ignoreCase = true) == true })
        }
        refreshEmptyState()
    }

    fun updateEmptyState() = refreshEmptyState()

    fun refreshEmptyState() {
        // The empty text waits for messagesLoaded, so it does not flash before the first load.
        emptyView.visibility = if (messagesLoaded && adapter.itemCount == 0) View.VISIBLE else View.GONE
    }

    fun onInitialLoaded() {
        // An explicit jump target wins. Otherwise the first unread event is used, but only if
        // unread messages were reported.
        val target = pendingJumpTarget ?: pendingMentionEventId?.takeIf { unreadCount > 0 }
        if (target != null) {
            pendingJumpTarget = target
            jumpToPendingTarget()
        }
        markVisibleRead()
    }

    fun jumpToPendingTarget() {
        val target = pendingJumpTarget ?: return
        // Cleared first, so each target is tried only once.
        pendingJumpTarget = null
        val index = adapter.indexOfEvent(target)
        // A target already in the adapter is scrolled to, and the fade runs 200 ms later, once the
        // row has been laid out.
        if (index >= 0) {
            messageRecyclerView.scrollToPosition(index)
            messageRecyclerView.postDelayed(MessageFadeRunnable(this, index, 0), 200L)
            return
        }
        // Otherwise the history around the target is fetched. The incremented request id goes
        // along with the target, and the latest button stays disabled while paging is marked as
        // running.
        val requestId = ++latestRequestId
        isPaginating = true
        isLoadingHistory = true
        latestMessagesButton.isEnabled = false
        messageSkeleton.startAnimation()
        lifecycleScope.launch { LoadHistoryMessagesTask(this@ChatActivity, target, requestId).load() }
    }

    fun updateLoadingUi() {
        latestMessagesButton.visibility = if (hasNewer) View.VISIBLE else View.GONE
        loadingView?.visibility = if (isPaginating) View.VISIBLE else View.GONE
    }

    fun resetScroll() {
        pendingScrollPosition = 0
        scrollAnchored = false
    }

    fun jumpToBottom() {
        if (hasNewer) {
            // The newest page is not loaded: load it and land at the bottom.
            hasNewer = false
            pendingJumpPosition = 0
            pendingAnchorEventId = null
            reloadMessages(true)
            return
        }
        scrollToBottom()
        // After a local scroll, the count of new messages is reset and the indicator redrawn.
        newMessageCount = 0
        updateNewMessageIndicator()
    }

    fun scrollToBottom() {
        val count = adapter.itemCount
        if (count > 0) messageRecyclerView.scrollToPosition(count - 1)
        // Scrolling to the end also reports the newest message as read.
        markVisibleRead()
    }

    fun isAtBottom(): Boolean {
        val layout = messageRecyclerView.layoutManager as? LinearLayoutManager ?: return true
        val count = adapter.itemCount
        if (count == 0) return true
        val last = layout.findLastVisibleItemPosition()
        // Counts as at the bottom when the last visible row is the last or the second-to-last
        // item. For example, 50 items with index 48 visible gives true. A missing layout manager,
        // an empty list or no visible position also count as at the bottom.
        return last == RecyclerView.NO_POSITION || last >= count - 2
    }

    fun markVisibleRead() {
        if (!::adapter.isInitialized) return
        // The newest message that has a server id. "local-" bubbles are still sending and have
        // none to report.
        val last = adapter.messages.lastOrNull { !it.eventId.startsWith("local-") }?.eventId ?: return
        // Nothing is sent in the background, or when that event was already reported, so repeated
        // scrolls send one request.
        if (isBackground || last == lastEventId) return
        // Set before the request, so a failed request is not sent again for the same event.
        lastEventId = last
        unreadCount = 0
        updateUnreadBadge()
        lifecycleScope.launch { repository.executeWithAuthCheck { repository.api.markRoomRead(roomId, MarkReadRequest(last)) } }
    }

    suspend fun scrollToBottomIfCurrent(requestVersion: Int) {
        // A stale load (an older version) leaves the scroll alone.
        if (requestVersion != loadVersion) return
        scrollToBottom()
    }

    fun updateUnreadBadge() = updateNewMessageIndicator()

    fun updateNewMessageIndicator() {
        // Live new messages always count, and the stored unread count counts only while scrolled
        // up. For example, newMessageCount 2, unreadCount 150 and not at the bottom give 150,
        // shown as "99+ 条新消息".
        val count = maxOf(newMessageCount, if (isAtBottom()) 0 else unreadCount)
        newMessageIndicator.visibility = if (count > 0) View.VISIBLE else View.GONE
        newMessageIndicator.text = if (count > 99) "99+ 条新消息" else "$count 条新消息"
    }

    fun onNewMessagesCleared() {
        unreadCount = 0
        markVisibleRead()
    }

    suspend fun loadHistory(beforeTimestamp: Long) {
        try {
            val result = repository.loadLatest(conversationId, 50, beforeTimestamp)
            result.onSuccess { page ->
                val older = page.messages.filter { m -> adapter.indexOfEvent(m.eventId) < 0 }
                // Events already in the adapter are dropped. A page with nothing new ends backward
                // paging even if the server reports more.
                hasOlder = page.hasOlder && older.isNotEmpty()
                if (older.isNotEmpty()) {
                    // The first visible position is shifted by the number of inserted rows, so the
                    // same message stays in view. For example, first visible 0 with 20 older rows
                    // scrolls to 20.
                    val layout = messageRecyclerView.layoutManager as LinearLayoutManager
                    val first = layout.findFirstVisibleItemPosition().coerceAtLeast(0)
                    // The merged list is sorted by timestamp, and messages without one count as 0,
                    // so they sort first.
                    adapter.setMessages((older + adapter.messages).sortedBy { it.timestamp ?: 0L })
                    layout.scrollToPositionWithOffset(first + older.size, 0)
                }
            }.onFailure { showError(it.message) }
        } finally {
            // Cleared after success and failure alike, so paging can start again.
            isLoadingHistory = false
        }
    }

    fun highlightMessage(position: Int) {
        // Positions out of range are ignored. The fade runs 280 ms after the scroll.
        if (position < 0 || position >= adapter.itemCount) return
        messageRecyclerView.scrollToPosition(position)
        messageRecyclerView.postDelayed(MessageFadeRunnable(this, position, 1), 280L)
    }

    /**
     * Reloads, and scrolls to the bottom only if the user was already there.
     */
    fun pollMessages() = reloadMessages(isAtBottom())

    fun removeFailedMessage(item: MessageItem) {
        if (item.localState == "failed" || item.eventId.startsWith("local-")) return
        adapter.removeMessage(item.eventId)
    }

    fun onMessageResend(item: MessageItem) {
        // Goes through the same retry callback (id 3) that the adapter uses.
        ActionCallback(1, this, ChatActivity::class.java, "onRetry", "", 0, 3).invoke(item)
    }

    fun removeMessageLocally(eventId: String) {
        // Removed from the sync manager's copy and from the adapter, then the empty text is
        // updated.
        repository.syncManager.removeMessage(roomId, eventId)
        adapter.removeMessage(eventId)
        refreshEmptyState()
    }

    fun onMessageSent() {
        resetComposer()
        scrollToBottom()
    }

    fun showError(message: String?) {
        Toast.makeText(this, message ?: "操作失败", Toast.LENGTH_SHORT).show()
    }

    fun showSendError(message: String?) {
        Toast.makeText(this, message ?: "发送失败", Toast.LENGTH_SHORT).show()
    }

    // ---------------------------------------------------------------- composer

    fun sendMessage() = ChatClickListener(this, 2).onClick(sendButton)

    fun setVoiceMode(enabled: Boolean) {
        audioRecordView.visibility = if (enabled) View.VISIBLE else View.GONE
        audioRecordView.isEnabled = enabled
        messageInput.visibility = if (enabled) View.GONE else View.VISIBLE
        // The record button shows only while the input is empty.
        recordButton.visibility = if (messageInput.text.isNullOrBlank()) View.VISIBLE else View.GONE
        if (enabled) hideKeyboard()
    }

    fun selectVideoMode(enabled: Boolean) {
        videoMode = enabled
        // The tap listener is replaced so that its captured mode matches the new one.
        recordButton.setOnClickListener(app.ui.ChatToggleListener(this, enabled))
        Toast.makeText(this, if (enabled) "长按录制圆形视频" else "长按录制语音", Toast.LENGTH_SHORT).show()
    }

    /** Quotes a message: it becomes the reply target of the next text send. */
    fun quoteReply(quoted: String) {
        val target = adapter.messages.firstOrNull { it.eventId == quoted }
        // A quoted id not found in the list is inserted at the start of the input as text inside
        // 「」.
        if (target != null) onReply(target) else messageInput.text.insert(0, "「$quoted」\n")
    }

    fun onReply(item: MessageItem) {
        replyTarget = item
        quoteMode = true
        // The sender id stands in for a missing name, and a message without a body shows as [消息].
        quotePreviewText.text = (item.senderName ?: item.sender) + "：" + (item.body ?: "[消息]")
        quoteBar.visibility = View.VISIBLE
        messageInput.requestFocus()
    }

    fun onQuotedClick(item: MessageItem) {
        // A message without a quoted event does nothing. Otherwise the quoted event is jumped to,
        // and fetched if it is not loaded.
        val target = item.replyToEventId ?: return
        pendingJumpTarget = target
        jumpToPendingTarget()
    }

    fun clearQuote() {
        replyTarget = null
        quoteMode = false
        quotedText = null
        quoteBar.visibility = View.GONE
    }

    fun exitMode(keepInput: Boolean, keepSelection: Boolean) {
        searchMode = false
        if (!keepInput) messageInput.setText("")
        if (!keepSelection) clearSelection()
        // The empty filter restores the full message list.
        filterMessages("")
    }

    fun clearSelection() {
        selectedIndex = 0
        clearQuote()
    }

    fun exitSelection() {
        pendingCount = 0
        adapter.highlightedIds = emptySet()
        adapter.notifyDataSetChanged()
    }

    fun dismissPanels() {
        hidePanels()
        hideAttachmentSheet()
    }

    fun hidePanels() {
        hideEmojiPanel()
        setGifPanelVisible(false)
    }

    fun closePanels() {
        hideKeyboard()
        dismissPanels()
    }

    fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(messageInput.windowToken, 0)
    }

    fun clearInput() {
        messageInput.setText("")
        // The room's stored draft is cleared along with the field.
        repository.syncManager.setDraft(roomId, "")
    }

    fun resetComposer() {
        clearInput()
        clearQuote()
        // Picked and edited attachments are dropped, and the sheet's counter is reset to 0.
        mediaAttachmentAdapter.selectedUris.clear()
        mediaAttachmentAdapter.uriCache.clear()
        mediaAttachmentAdapter.refresh()
        mediaAttachmentAdapter.onSelectionChanged(0)
        hideAttachmentSheet()
    }

    private fun toggleEmojiPanel() {
        if (emojiPanel.visibility == View.VISIBLE) { hideEmojiPanel(); return }
        // Opening the emoji panel closes the keyboard, the GIF panel and the attachment sheet, so
        // only one panel shows at a time.
        hideKeyboard()
        setGifPanelVisible(false)
        hideAttachmentSheet()
        if (!emojiPanelFilled) fillEmojiPanel()
        emojiPanel.visibility = View.VISIBLE
    }

    private fun fillEmojiPanel() {
        emojiPanelFilled = true
        val grid = findViewById<LinearLayout>(R.id.emojiGrid)
        val emojis = TelegramEmojis.loadEmojis(this).flatMap { it.emojis }
        // Emojis from all groups are laid out 8 to a row with equal weights. A short last row
        // spreads its cells over the full width; for example, 20 emojis give rows of 8, 8 and 4.
        emojis.chunked(8).forEach { row ->
            val line = LinearLayout(this)
            row.forEach { emoji ->
                line.addView(TextView(this).apply {
                    text = emoji
                    textSize = 24f
                    setPadding(12, 12, 12, 12)
                    // Each tap hands its emoji to ChatClickListener2 with code 1.
                    setOnClickListener(ChatClickListener2(this@ChatActivity, emoji, 1))
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            }
            grid.addView(line)
        }
    }

    fun hideEmojiPanel() {
        emojiPanel.visibility = View.GONE
        isEmojiPanelPinned = false
    }

    /** Touches on the record button: lifting the finger ends a recording, sliding up cancels it. */
    fun handleTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> recordPending = videoMode // a round video starts only while the finger stays
            // Sliding more than 200 px above the top of the button marks the recording as
            // cancelled.
            MotionEvent.ACTION_MOVE -> if (recordPressed && event.y < -200f) recordingCanceled = true
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (recordPressed) {
                recordPressed = false
                // Lifting the finger sends an audio take unless it was cancelled. A video
                // recording is only stopped here; onVideoRecordEvent decides what happens to its
                // file.
                if (videoMode) stopVideoRecording() else finishAudioRecording(!recordingCanceled)
                recordingCanceled = false
            }
        }
        // Returning false leaves the event to the button's click and long-click listeners.
        return false
    }

    // ---------------------------------------------------------------- attachments

    fun hasMediaPermission(): Boolean {
        // Android 13 (TIRAMISU) and later need both the image and the video read permission. Older
        // versions need storage read.
        val perms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        else arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        return perms.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }
    }

    fun hasMediaPermissions(): Boolean = hasMediaPermission()

    fun openMediaPicker() {
        hidePanels()
        attachmentSheet.visibility = View.VISIBLE
        // The sheet shows at once; its media loads afterwards in a coroutine.
        lifecycleScope.launch { app.ui.ChatMediaLoader(this@ChatActivity).invoke(this) }
    }

    /** Opens a chosen picture in the image editor; its edited copy is what the sheet then sends. */
    fun editAttachment(uri: Uri) {
        // Kept in pendingOriginalUri while the editor is open.
        pendingOriginalUri = uri
        imageEditorLauncher.launch(Intent(this, ImageEditorActivity::class.java).putExtra("source_image_uri", uri.toString()))
    }

    fun hideAttachmentSheet() {
        attachmentSheet.visibility = View.GONE
    }

    fun toggleAttachment(uri: Uri) {
        val selected = mediaAttachmentAdapter.selectedUris
        // A successful remove means the item was selected and is now dropped. Otherwise it is
        // added, unless maxSelection is reached; for example, a max of 9 with 9 selected gives a
        // toast and no change.
        if (!selected.remove(uri)) {
            if (selected.size >= mediaAttachmentAdapter.maxSelection) {
                Toast.makeText(this, "最多只能选择 ${mediaAttachmentAdapter.maxSelection} 个媒体", Toast.LENGTH_SHORT).show()
                return
            }
            selected.add(uri)
        }
        mediaAttachmentAdapter.refresh()
        mediaAttachmentAdapter.onSelectionChanged(selected.size)
    }

    private fun sendSelectedAttachments() {
        // An edited copy stored in uriCache is sent in place of its original.
        val uris = mediaAttachmentAdapter.selectedUris.map { (mediaAttachmentAdapter.uriCache[it] as? Uri) ?: it }
        if (uris.isEmpty()) return
        // A single item goes as one image or video, chosen by its MIME type. Several items go as
        // one album bubble, captioned with the input text or 相册.
        if (uris.size == 1) {
            val uri = uris[0]
            val isVideo = contentResolver.getType(uri)?.startsWith("video/") == true
            sendMediaUri(uri, if (isVideo) "m.video" else "m.image", if (isVideo) "视频" else "图片", false)
        } else {
            val localId = "local-${UUID.randomUUID()}"
            val caption = messageInput.text?.toString()?.trim().orEmpty()
            adapter.addMessage(localMessage(localId, "m.album", caption.ifBlank { "相册" }, null,
                uris.map { AlbumImage(mediaUrl = it.toString()) }))
            scrollToBottom()
            lifecycleScope.launch { MediaSendCoroutine(this@ChatActivity, caption, localId, ArrayList(uris), replyTarget).run(this) }
        }
        // The composer is reset on both paths, clearing the input, the quote and the selection.
        resetComposer()
    }

    fun openCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            return
        }
        startCamera()
    }

    fun startCamera() {
        // Each photo gets a new temp file under cache/camera, shared with the camera app through
        // the packageName.fileprovider authority.
        val dir = File(cacheDir, "camera").apply { mkdirs() }
        val file = File.createTempFile("photo_", ".jpg", dir)
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        cameraUri = uri
        cameraLauncher.launch(uri)
    }

    fun sendMedia(uri: Uri) {
        val type = contentResolver.getType(uri).orEmpty()
        val msgtype = when {
            type.equals("image/gif", true) -> "m.gif"
            type.startsWith("video/") -> "m.video"
            else -> "m.image"
        }
        sendMediaUri(uri, msgtype, if (msgtype == "m.video") "视频" else "图片", false)
        resetComposer()
    }

    fun sendMediaMessage(uri: Uri, msgtype: String, body: String, roundVideo: Boolean) =
        sendMediaUri(uri, msgtype, body, roundVideo)

    /** Shows a local bubble for the file at once, then uploads and sends it. */
    fun sendMediaUri(uri: Uri, msgtype: String, body: String, roundVideo: Boolean) {
        val localId = "local-${UUID.randomUUID()}"
        // The reply target is captured before clearQuote, so both the bubble and the request still
        // carry it.
        val reply = replyTarget
        adapter.addMessage(localMessage(localId, msgtype, body, uri.toString(), null, roundVideo, reply))
        scrollToBottom()
        clearQuote()
        lifecycleScope.launch {
            // On success the local bubble is replaced by the server's message and the list scrolls
            // down. On failure the bubble is marked failed under its localId.
            sendMessageRequest(uri, msgtype, body, roundVideo, reply, localId)
                .onSuccess { adapter.replaceMessage(localId, it.message); scrollToBottom() }
                .onFailure { adapter.markFailed(localId); showSendError(it.message) }
        }
    }

    /**
     * The bubble shown until the server answers. Its sender is the matrixUserId pref, or else the
     * username; its localState is "sending" and its timestamp is now.
     */
    private fun localMessage(
        localId: String, msgtype: String, body: String?, mediaUrl: String?, images: List<AlbumImage>?,
        roundVideo: Boolean = false, reply: MessageItem? = null,
    ) = MessageItem(
        eventId = localId, roomId = roomId,
        sender = repository.prefs.matrixUserId ?: repository.prefs.username.orEmpty(), senderName = ownName,
        type = "m.room.message", body = body, msgtype = msgtype, mediaUrl = mediaUrl, images = images,
        roundVideo = roundVideo, replyToEventId = reply?.eventId, replyToBody = reply?.body,
        replyToSender = reply?.sender, timestamp = System.currentTimeMillis(), localState = "sending",
    )

    /** Uploads one file (and a video's thumbnail) and sends it as a media message. */
    suspend fun sendMessageRequest(
        uri: Uri?, msgtype: String, body: String, roundVideo: Boolean, replyTo: MessageItem?, localId: String,
    ): Result<SendMessageResponse> = runCatching {
        // A null uri fails the Result with the message for a file that is no longer available.
        requireNotNull(uri) { "本地文件已不可用，无法重试" }
        // The copy runs on the IO dispatcher. The finally block below deletes the temp copy
        // whether the upload succeeds or not.
        val file = withContext(Dispatchers.IO) { copyUriToTemp(msgtype, uri) }
        try {
            // The MIME type comes from the content resolver, or else from msgtype. For example,
            // msgtype m.audio with no resolver type is sent as audio/mp4.
            val mime = contentResolver.getType(uri) ?: when (msgtype) {
                "m.video" -> "video/mp4"
                "m.gif" -> "image/gif"
                "m.audio" -> "audio/mp4"
                else -> "image/jpeg"
            }
            val name = file.name
            val part = MultipartBody.Part.createFormData("file", name, file.asRequestBody(mime.toMediaTypeOrNull()))
            val uploaded = uploadFile(part)
            // Only videos get a thumbnail upload, made after the main file, and a local copy kept
            // for playback.
            val thumbnail = if (msgtype == "m.video") uploadVideoThumbnail(true, file) else null
            if (msgtype == "m.video") storeProtectedLocalMedia(uploaded.url, file)
            // roundVideo is sent only when true and is null otherwise. The local id travels as
            // clientMessageId.
            val request = SendMessageRequest(
                body = body, msgtype = msgtype, mediaUrl = uploaded.url, thumbnailUrl = thumbnail,
                fileName = name, mimeType = mime, fileSize = file.length(), clientMessageId = localId,
                roundVideo = roundVideo.takeIf { it }, replyToEventId = replyTo?.eventId, replyToBody = replyTo?.body,
                replyToSender = replyTo?.sender, replyToSenderName = replyTo?.senderName, replyToMsgtype = replyTo?.msgtype,
                replyToDurationSeconds = replyTo?.durationSeconds,
            )
            // The send is wrapped in executeWithAuthCheck. getOrThrow turns its failure into the
            // failure of this Result.
            repository.executeWithAuthCheck { repository.api.sendMessage(roomId, request) }.getOrThrow()
        } finally {
            file.delete()
        }
    }

    /** Copies the content behind [uri] into the cache so it can be read as a file. */
    fun copyUriToTemp(type: String, uri: Uri): File {
        // The extension follows msgtype, not the source file.
        val ext = when (type) {
            "m.gif" -> ".gif"
            "m.video" -> ".mp4"
            "m.audio" -> ".m4a"
            else -> ".jpg"
        }
        // file: uris, such as recorded voice notes, are copied straight from their path.
        if (uri.scheme == "file") {
            val source = File(requireNotNull(uri.path))
            val copy = File.createTempFile("upload_", ext, cacheDir)
            source.copyTo(copy, overwrite = true)
            return copy
        }
        val out = File.createTempFile("upload_", ext, cacheDir)
        // Other schemes are read through the content resolver. A null stream throws with the
        // unreadable-file message.
        contentResolver.openInputStream(uri).use { input ->
            requireNotNull(input) { "无法读取文件" }
            out.outputStream().use { input.copyTo(it) }
        }
        return out
    }

    suspend fun uploadFile(part: MultipartBody.Part) = repository.uploadMedia(part).getOrThrow()

    suspend fun uploadVideoThumbnail(needThumbnail: Boolean, videoFile: File): String? =
        VideoThumbnailUploader(needThumbnail, this, videoFile).upload()

    /** Keeps a copy of a sent video so it plays from the phone without downloading it again. */
    fun storeProtectedLocalMedia(url: String, file: File) {
        // Stored under the absolute URL. Any failure is swallowed, so caching never fails the
        // send.
        runCatching { app.media3.VideoCache.saveSentVideo(applicationContext, resolveMediaUrl(url), file) }
    }

    fun loadGifPanel() {
        lifecycleScope.launch {
            // A failed fetch keeps the previous favourites.
            repository.executeWithAuthCheck { repository.api.getGifs() }.onSuccess {
                gifFavorites = it
                refreshGifFavorites(false)
            }
        }
    }

    fun setGifPanelVisible(visible: Boolean) {
        gifPanel.visibility = if (visible) View.VISIBLE else View.GONE
        // Showing the panel closes the other panels and the keyboard.
        if (visible) {
            hideEmojiPanel()
            hideAttachmentSheet()
            hideKeyboard()
        }
    }

    fun refreshGifFavorites(scrollToEnd: Boolean) {
        // The row is rebuilt from scratch on each call.
        gifList.removeAllViews()
        // Tiles are 72 dp converted to pixels; for example, density 2.75 gives 198 px.
        val size = (72 * resources.displayMetrics.density).toInt()
        gifFavorites.forEach { gif ->
            gifList.addView(ImageView(this).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                load(resolveMediaUrl(gif.mediaUrl))
                contentDescription = gif.fileName
                setOnClickListener { sendGif(gif) }
                setOnLongClickListener(LongClickHandler(0, this@ChatActivity, gif))
            }, LinearLayout.LayoutParams(size, size).apply { marginEnd = 8 })
        }
        // Posted, so the scroll runs after the new tiles are laid out.
        if (scrollToEnd) (gifList.parent as? HorizontalScrollView)?.post { (gifList.parent as HorizontalScrollView).fullScroll(View.FOCUS_RIGHT) }
    }

    /** Sends a favourite GIF, quoting the reply target when there is one. */
    private fun sendGif(gif: GifFavorite) {
        // Captured before clearQuote. The sent GIF is appended from the server's response and is
        // not shown locally first.
        val reply = replyTarget
        setGifPanelVisible(false)
        clearQuote()
        lifecycleScope.launch {
            repository.sendMessage(conversationId, gif, reply)
                .onSuccess {
                    adapter.addMessage(it.message)
                    scrollToBottom()
                }
                .onFailure { showError(it.message) }
        }
    }

    fun removeFavorite(gif: GifFavorite) {
        lifecycleScope.launch { removeGifFavorite(gif) }
    }

    // ---------------------------------------------------------------- recording

    fun startAudioRecording() {
        // Only one voice take runs at a time.
        if (recorder != null) return
        val file = File.createTempFile("voice_", ".m4a", cacheDir)
        // Android 12 (S) and later use the constructor that takes a context.
        val rec = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(this) else @Suppress("DEPRECATION") MediaRecorder()
        try {
            rec.setAudioSource(MediaRecorder.AudioSource.MIC)
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            rec.setOutputFile(file.absolutePath)
            rec.prepare()
            rec.start()
        } catch (e: Exception) {
            // A failure during setup or start releases the recorder, deletes the empty file and
            // shows a toast, leaving recorder null.
            rec.release()
            file.delete()
            Toast.makeText(this, e.message ?: "无法开始录音", Toast.LENGTH_SHORT).show()
            return
        }
        // Stored only after start succeeded, so finishAudioRecording finds a recorder only for a
        // take that is running.
        recorder = rec
        audioFile = file
        audioStartMs = System.currentTimeMillis()
    }

    /** Stops the voice recorder; [send] sends the take when it lasted long enough. */
    fun finishAudioRecording(send: Boolean) {
        val rec = recorder ?: return
        // Cleared first, so a second end or cancel call returns at once.
        recorder = null
        val file = audioFile
        audioFile = null
        val duration = System.currentTimeMillis() - audioStartMs
        // stop() throws when nothing usable was recorded. That error is ignored and the recorder
        // released anyway.
        runCatching { rec.stop() }
        rec.release()
        if (file == null) return
        // Takes shorter than 700 ms are dropped; for example, a 500 ms press deletes the file and
        // shows the too-short toast. A cancel deletes the file without a toast.
        if (send && duration >= 700L) {
            sendMediaUri(Uri.fromFile(file), "m.audio", "语音", false)
        } else {
            file.delete()
            if (send) Toast.makeText(this, R.string.recording_too_short, Toast.LENGTH_SHORT).show()
        }
    }

    fun stopPlayback() {
        // Only holders currently attached as children of the list are released.
        for (i in 0 until messageRecyclerView.childCount) {
            val holder = messageRecyclerView.getChildViewHolder(messageRecyclerView.getChildAt(i))
            (holder as? app.chat.ui.MessageViewHolder)?.releasePlayer()
        }
    }

    fun stopRecordTimer() {
        uiHandler.removeCallbacks(recordTimerRunnable)
    }

    fun onVideoRecordEvent(event: VideoRecordEvent) {
        // Only the Finalize event is handled. It stops the timer, hides the overlay and unbinds
        // the camera before the file is judged.
        if (event is VideoRecordEvent.Finalize) {
            stopRecordTimer()
            val file = videoFile
            videoFile = null
            val duration = System.currentTimeMillis() - recordStartTime
            recordStartTime = 0L
            activeRecording = null
            videoStarting = false
            videoRecordingOverlay.visibility = View.GONE
            cameraProvider?.unbindAll()
            // Once a result has been handled, later Finalize events only clean up.
            if (videoResultHandled || file == null) return
            videoResultHandled = true
            // The file is sent as a round video only if the take was not cancelled, the recorder
            // reported no error and it lasted at least 700 ms. Otherwise the file is deleted, with
            // the too-short toast only for a short take that was not cancelled.
            if (!recordingCanceled && !event.hasError() && duration >= 700L) {
                val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
                sendMediaUri(uri, "m.video", "视频", true)
            } else {
                file.delete()
                if (!recordingCanceled && duration < 700L) Toast.makeText(this, R.string.recording_too_short, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun stopVideoRecording() {
        recordPending = false
        val recording = activeRecording
        // If recording never started, the pending start is dropped and the overlay hidden here,
        // because there is no recording to finalize.
        if (recording == null) {
            videoStarting = false
            videoRecordingOverlay.visibility = View.GONE
            return
        }
        // Stopping produces the Finalize event that onVideoRecordEvent handles.
        recording.stop()
    }

    fun setCameraActionsEnabled(enabled: Boolean) {
        recordButton.isEnabled = enabled
        findViewById<View>(R.id.attachButton).isEnabled = enabled
    }

    // ---------------------------------------------------------------- pins, calls, history

    private suspend fun loadPins() {
        // A failed fetch leaves the current pins as they are.
        repository.executeWithAuthCheck { repository.api.getPinnedMessages(roomId) }.onSuccess {
            pinnedMessages = it
            adapter.pinnedIds = it.map { pin -> pin.eventId }.toSet() // the message menu's 置顶/取消置顶
            pinnedIndex = 0
            refreshPinnedBar()
        }
    }

    fun refreshPinnedBar() {
        // An index past the end of the list hides the bar and cancels its scroll animation.
        val pin = pinnedMessages.getOrNull(pinnedIndex)
        if (pin == null) {
            pinnedMessagesBar.visibility = View.GONE
            pinnedScrollAnimator?.cancel()
            return
        }
        pinnedMessagesBar.visibility = View.VISIBLE
        // The counter shows only when there are several pins; for example, index 1 of 3 shows "📌
        // 2/3 ". A blank body shows [消息].
        val prefix = if (pinnedMessages.size > 1) "📌 ${pinnedIndex + 1}/${pinnedMessages.size} " else "📌 "
        pinnedMessagesBar.text = prefix + (pin.body?.takeIf { it.isNotBlank() } ?: "[消息]")
        pinnedMessagesBar.post(ChatUiRunnable(this, 11))
    }

    /** Pins [item] for the room, or unpins it when it is pinned already; the bar follows. */
    fun togglePin(item: MessageItem) {
        // The pin state is read before the request, so the API call and the toast agree. The pins
        // are then reloaded from the server.
        val pinned = pinnedMessages.any { it.eventId == item.eventId }
        lifecycleScope.launch {
            repository.executeWithAuthCheck {
                if (pinned) repository.api.unpinMessage(roomId, item.eventId) else repository.api.pinMessage(roomId, item.eventId)
            }.onSuccess {
                Toast.makeText(this@ChatActivity, if (pinned) "已取消置顶" else "已置顶", Toast.LENGTH_SHORT).show()
                loadPins()
            }.onFailure { showError(it.message) }
        }
    }

    fun startCall(video: Boolean) = startCall(if (video) "video" else "audio")

    fun startCall(type: String) {
        val peer = otherMemberUserId
        // Calls are only for one-to-one rooms whose other member's id is known.
        if (isGroupChat || peer == null) {
            Toast.makeText(this, "仅支持单聊通话", Toast.LENGTH_SHORT).show()
            return
        }
        // An outgoing call goes through IncomingCallActivity, with outgoing=true and the callee's
        // user id.
        startActivity(
            Intent(this, IncomingCallActivity::class.java)
                .putExtra("room_id", roomId)
                .putExtra("call_type", type)
                .putExtra("outgoing", true)
                .putExtra("callee_id", peer)
                .putExtra("caller_name", chatTitleText.text.toString())
        )
    }

    fun clearHistory() {
        val name = chatTitleText.text.toString().ifBlank { "此会话" }
        // Nothing is cleared until the positive button is pressed. The session id passed along is
        // the hash of roomId set in onCreate.
        AlertDialog.Builder(this)
            .setTitle("清空历史消息")
            .setMessage("只清空当前账号中与“$name”的历史记录，不会删除对方的消息。")
            .setNegativeButton("取消", null)
            .setPositiveButton("清空") { _, _ ->
                lifecycleScope.launch { ClearHistoryCoroutine(this@ChatActivity, currentSessionId).execute() }
            }
            .show()
    }

    suspend fun recallMessage(item: MessageItem) {
        repository.executeWithAuthCheck { repository.api.recallMessage(roomId, item.eventId) }
            .onSuccess {
                // The bubble stays in place, turned into a notice with its media removed.
                adapter.replaceMessage(item.eventId, item.copy(msgtype = "m.notice", body = "你撤回了一条消息", mediaUrl = null, images = null))
                Toast.makeText(this, "已撤回", Toast.LENGTH_SHORT).show()
            }
            .onFailure { showError(it.message) }
    }

    /** A small sheet about a member: open their page or mention them. */
    fun showUserSheet(user: UserSummary, sender: String, senderUserId: String?) {
        val name = user.displayName?.takeIf { it.isNotBlank() } ?: user.username
        // Only group chats offer the mention entry.
        val items = if (isGroupChat) arrayOf("查看资料", "@TA") else arrayOf("查看资料")
        AlertDialog.Builder(this)
            .setTitle(name)
            .setItems(items) { _, which ->
                when (which) {
                    0 -> startActivity(UserDetailActivity.intent(this, user, null, false, UserDetailActivity.DEFAULT_FLAGS))
                    else -> {
                        // The span's token is the sender's user id when one is given, else user.id
                        // as text.
                        val token = senderUserId ?: user.id.toString()
                        val text = "@$name "
                        // Text is inserted at the cursor, or at 0 when there is no selection (-1).
                        val start = messageInput.selectionStart.coerceAtLeast(0)
                        messageInput.text.insert(start, text)
                        // The Annotation span covers "@name" without the trailing space; for
                        // example, name "ab" inserted at cursor 5 marks 5 to 8.
                        messageInput.text.setSpan(android.text.Annotation("mention", token), start, start + text.trimEnd().length,
                            android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
            }
            .show()
    }
}
