package app.chat2

import android.content.Context
import android.content.Intent
import app.api.ApiClient
import app.api.ApiService
import app.model.AlbumImage
import app.model.AppHomeTab
import app.api.AppVersionResponse
import app.model.CallCandidateRequest
import app.model.CallCreateResponse
import app.model.CallEndRequest
import app.model.CallSignalsResponse
import app.model.CommunicationCapabilities
import app.model.CreateDmResponse
import app.model.CreatePayoutAccountRequest
import app.model.CreateRedPacketRequest
import app.model.CreateRedPacketResponse
import app.model.CreateWithdrawalRequest
import app.model.DeleteMessageRequest
import app.model.DiscoverableGroup
import app.model.DiscoveryPageItem
import app.model.FriendSummary
import app.model.GifFavorite
import app.model.GroupJoinRequest
import app.model.IceServerConfig
import app.model.IdentityStatus
import app.model.LoginResponse
import app.model.MediaUploadResponse
import app.model.MessageItem
import app.model.MessagesPage
import app.model.PaymentPasswordStatus
import app.model.PayoutAccount
import app.model.PeerBalances
import app.model.PinnedMessageItem
import app.model.PointsOrder
import app.model.PointsOrderRequest
import app.model.PointsProduct
import app.model.PointsSummary
import app.model.RedPacketDetail
import app.model.RoomMediaPage
import app.model.RoomMembersPage
import app.model.RoomPreferencesRequest
import app.model.RoomProfile
import app.model.RoomSummary
import app.model.SendMessageRequest
import app.model.SendMessageResponse
import app.model.SubmitIdentityRequest
import app.model.UpdateEvent
import app.model.UpdateEventData
import app.model.UpdateProfileRequest
import app.model.UpdatesPage
import app.model.UserCodeUser
import app.model.UserInfo
import app.model.UserSummary
import app.model.WalletSnapshot
import app.model.WithdrawalRequest
import app.notify.EventDispatcher
import app.notify.EventStreamClient
import app.notify.InitialSyncTask
import com.cysara.changliao.LoginActivity
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The app's one way to its server and its stored session. Each call runs through
 * [executeWithAuthCheck]; the bodies of most calls are the small classes beside this one.
 */
class ChatRepository(val context: Context) {
    val appContext: Context = context.applicationContext
    val prefs = SessionPreferences(appContext)
    val api: ApiService = ApiClient.createService(prefs)

    /** The same service under the name the call bodies use. */
    val scope: ApiService get() = api

    fun hasActiveSession(): Boolean = !prefs.token.isNullOrBlank()

    fun saveSession(response: LoginResponse) {
        prefs.saveSession(response.token, response.user.username, response.user.matrixUserId, response.user.id)
    }

    /** The account's local cache of rooms, messages, drafts and the update position. */
    val syncManager: LocalMessageCache = LocalMessageCache(appContext, prefs)

    /** The cached conversation list under the name the list screens use. */
    val store: LocalMessageCache get() = syncManager

    /** Local deletes ("delete on this device") go through the same cache. */
    val eventDao: LocalMessageCache get() = syncManager

    fun clearSession() {
        stopRealtime()
        prefs.clear()
    }

    suspend fun register(username: String, password: String, inviteCode: String?, registrationMode: String): Result<LoginResponse> =
        executeWithAuthCheck { RegisterDevice(inviteCode.orEmpty(), this, username, password, registrationMode)() }

    suspend fun login(username: String, password: String, googleCode: String?): Result<LoginResponse> =
        executeWithAuthCheck { LoginLambda(this, username, password, googleCode)() }

    suspend fun fetchProfile(): Result<UserInfo> = executeWithAuthCheck { CurrentUserLambda(this)() as UserInfo }

    suspend fun fetchCurrentUser(): Result<UserInfo> = fetchProfile()
    suspend fun currentUser(): Result<UserInfo> = fetchProfile()
    suspend fun getAccountInfo(): Result<UserInfo> = fetchProfile()
    suspend fun fetchUserInfo(): Result<UserInfo> = fetchProfile()
    suspend fun loadUserInfo(): Result<UserInfo> = fetchProfile()

    /** The signed-in user's numeric id as text, or null when signed out. */
    fun currentUserId(): String? = prefs.userId?.toString()

    /** Whether a sender id (matrix id, username or numeric id) names the signed-in user. */
    fun isOwnUser(sender: String?): Boolean {
        if (sender.isNullOrBlank()) return false
        return sender == prefs.matrixUserId || sender == prefs.username || sender == prefs.userId?.toString()
    }

    suspend fun updateProfile(displayName: String, avatarUrl: String): Result<UserInfo> =
        executeWithAuthCheck { api.updateProfile(UpdateProfileRequest(displayName, avatarUrl)) }

    /**
     * Called once an account is signed in. No key material is kept per account: a call makes its
     * own key pair (IncomingCallActivity.keyPair), so there is nothing to prepare here yet.
     */
    fun initCrypto() {}

    /**
     * The realtime stream of the signed-in account (api/events/stream): every event is handed to
     * [EventDispatcher]. One stream per process; a 401 on the stream ends the session.
     */
    fun connectRealtime() {
        if (!hasActiveSession()) return
        synchronized(ChatRepository) {
            val running = realtime
            if (running != null && !running.stopped) {
                // Still open for this session: only a dropped connection is opened again; a new
                // sign-in reconnects with the new token.
                if (running.activeStream == null || realtimeToken != prefs.token) running.connect()
                realtimeToken = prefs.token
                return
            }
            val client = EventStreamClient(
                tokenManager = prefs,
                onEvent = { eventName, data -> EventDispatcher.dispatch(eventName, data) },
                onUnauthorized = { endRevokedSession() },
            )
            realtime = client
            realtimeToken = prefs.token
            client.connect()
        }
    }

    /**
     * Coming back to the foreground: reopen the stream and catch up on missed updates. As the other
     * catch-ups do, the updates are stored and the screens told to reload, not handed on one by one:
     * a room list loaded since would count a replayed message a second time.
     */
    fun resumeSession() {
        if (!hasActiveSession()) return
        connectRealtime()
        realtimeScope.launch { InitialSyncTask.run(context) }
    }

    /** The stream was refused (token revoked): the session ends and login opens, as for a 401 reply. */
    private fun endRevokedSession() {
        clearSession()
        context.startActivity(
            Intent(context, LoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra("account_message", "登录状态已失效，请重新登录"),
        )
    }

    private fun stopRealtime() {
        synchronized(ChatRepository) {
            realtime?.close()
            realtime = null
        }
    }

    suspend fun fetchAppVersion(platform: String, version: String): Result<AppVersionResponse> =
        executeWithAuthCheck { AppVersionLambda(this, platform, version)() as AppVersionResponse }

    suspend fun getAppHomeTab(): Result<AppHomeTab> = executeWithAuthCheck { HomeTabRequestLambda(this)() as AppHomeTab }

    @Suppress("UNCHECKED_CAST")
    suspend fun getDiscovery(): Result<List<DiscoveryPageItem>> = executeWithAuthCheck { DiscoveryLambda(this)() as List<DiscoveryPageItem> }

    /** The server's provider settings; the realtime path and provider are remembered in [prefs]. */
    suspend fun fetchCapabilities(): Result<CommunicationCapabilities> = executeWithAuthCheck {
        api.getSystemCapabilities().also { prefs.setProviderConfig(it.activeProvider, it.realtimePath) }
    }

    suspend fun fetchIceConfig(): Result<CommunicationCapabilities> = fetchCapabilities()

    /** ICE/TURN servers for a call in [roomId]; empty when the server gives none or fails. */
    suspend fun getTurnIceServers(roomId: String): List<IceServerConfig> =
        fetchCapabilities().getOrNull()?.iceServers ?: emptyList()

    suspend fun lookupUserByCode(code: String): Result<UserCodeUser> =
        executeWithAuthCheck { UserByCodeLambda(this, code)() as UserCodeUser }

    suspend fun fetchBalance(userId: Long): Result<PeerBalances> = executeWithAuthCheck { UserBalancesLambda(this, userId)() as PeerBalances }

    // ---- rooms and the conversation list ----

    /** The room list from the server; the cache keeps it for the next start. */
    @Suppress("UNCHECKED_CAST")
    suspend fun fetchRooms(): Result<List<RoomSummary>> = executeWithAuthCheck {
        (RoomsLambda(this)() as List<RoomSummary>).also { syncManager.saveRooms(it) }
    }

    suspend fun fetchSessions(): Result<List<RoomSummary>> = fetchRooms()
    suspend fun loadRoomSummaries(): Result<List<RoomSummary>> = fetchRooms()
    suspend fun loadRooms(): Result<List<RoomSummary>> = fetchRooms()
    suspend fun getRooms(): Result<List<RoomSummary>> = fetchRooms()
    suspend fun listRooms(): Result<List<RoomSummary>> = fetchRooms()
    suspend fun loadConversations(): Result<List<RoomSummary>> = fetchRooms()
    /** The groups I belong to (MyGroupsLoader keeps the group rooms that are not archived). */
    suspend fun getMyGroups(): Result<List<RoomSummary>> = fetchRooms()

    suspend fun openPrivateChat(target: String): Result<CreateDmResponse> =
        executeWithAuthCheck { CreateDirectRoomLambda(this, target)() as CreateDmResponse }

    suspend fun createGroup(name: String, members: List<String>): Result<CreateDmResponse> =
        executeWithAuthCheck { CreateGroupRoomLambda(this, name, members)() as CreateDmResponse }

    suspend fun inviteMembers(roomId: String, members: List<String>): Result<RoomProfile> =
        executeWithAuthCheck { InviteMembersLambda(this, roomId, members)() as RoomProfile }

    suspend fun getRoomProfile(roomId: String, includeMediaSummary: Boolean): Result<RoomProfile> =
        executeWithAuthCheck { RoomProfileLambda(this, roomId, includeMediaSummary)() as RoomProfile }

    suspend fun getRoomInfo(roomId: String, includeMediaSummary: Boolean): Result<RoomProfile> = getRoomProfile(roomId, includeMediaSummary)
    suspend fun fetchRoomProfile(roomId: String, includeMediaSummary: Boolean): Result<RoomProfile> = getRoomProfile(roomId, includeMediaSummary)

    suspend fun fetchRoomMembers(roomId: String, offset: Int, limit: Int, keyword: String?): Result<RoomMembersPage> =
        executeWithAuthCheck { RoomMembersLambda(this, roomId, offset, limit, keyword)() }

    /** Which of [usernames] are already members of the room. */
    @Suppress("UNCHECKED_CAST")
    suspend fun lookupJoined(roomId: String, usernames: List<String>): Result<List<String>> =
        executeWithAuthCheck { JoinedMembersLambda(ArrayList(usernames), this, roomId)() as List<String> }

    /** The user's own settings for a room; a null value is left as it is. */
    suspend fun updateRoomPreferences(roomId: String, pinned: Boolean? = null, muted: Boolean? = null, archived: Boolean? = null): Result<Unit> =
        executeWithAuthCheck { api.updateRoomPreferences(roomId, RoomPreferencesRequest(pinned, muted, archived)) }

    suspend fun updateSession(roomId: String, pinned: Boolean? = null, muted: Boolean? = null, archived: Boolean? = null): Result<Unit> =
        updateRoomPreferences(roomId, pinned, muted, archived)

    suspend fun updateNotification(roomId: String, pinned: Boolean?, muted: Boolean?, archived: Boolean?): Result<Unit> =
        updateRoomPreferences(roomId, pinned, muted, archived)

    suspend fun updateRoomSettings(roomId: String, settings: Map<String, Boolean>): Result<Unit> =
        updateRoomPreferences(roomId, settings["pinned"], settings["muted"], settings["archived"])

    suspend fun setMuteAll(roomId: String, muted: Boolean): Result<Map<String, Boolean>> =
        executeWithAuthCheck { api.setRoomAllMuted(roomId, mapOf("allMuted" to muted)) }

    suspend fun setAdmin(roomId: String, username: String, makeAdmin: Boolean): Result<Unit> =
        executeWithAuthCheck { SetRoomAdminLambda(makeAdmin, this, roomId, username)() }

    suspend fun transferOwner(roomId: String, username: String): Result<Unit> =
        executeWithAuthCheck { api.transferRoomOwner(roomId, username) }

    suspend fun transferRoomOwner(roomId: String, username: String): Result<Unit> = transferOwner(roomId, username)

    /**
     * Clears the room's history for this user on the server ([forAll] is kept for callers; the
     * server clears the caller's own view), then its cached messages and list preview.
     */
    suspend fun clearHistory(roomId: String, forAll: Boolean = false): Result<Unit> =
        executeWithAuthCheck {
            ClearRoomHistoryLambda(this, roomId)()
            syncManager.removeRoomState(roomId)
            syncManager.clearRoom(roomId)
        }

    /**
     * Deletes a conversation on this phone only: its cached messages are dropped and, with [hide],
     * the room leaves the list until a new message arrives. The history stays on the server.
     */
    suspend fun deleteConversation(roomId: String, hide: Boolean): Result<Unit> =
        withContext(Dispatchers.IO) {
            // Off the main thread the cache writes are done before the list is read again.
            runCatching {
                syncManager.removeRoomState(roomId)
                syncManager.clearRoom(roomId)
                if (hide) syncManager.hideRoom(roomId)
            }
        }

    /** Users matching a name or id. */
    suspend fun searchUsers(keyword: String): Result<List<UserSummary>> = executeWithAuthCheck { api.searchUsers(keyword) }

    suspend fun markRead(roomId: String, eventId: String): Result<Unit> =
        executeWithAuthCheck { MarkReadLambda(this, roomId, eventId)() }

    suspend fun updateChatState(roomId: String, eventId: String): Result<Unit> = markRead(roomId, eventId)

    suspend fun loadRoomMedia(roomId: String, type: String, limit: Int): Result<RoomMediaPage> =
        executeWithAuthCheck { RoomMediaLambda(this, roomId, type, limit)() }

    @Suppress("UNCHECKED_CAST")
    suspend fun getPinnedMessages(roomId: String): Result<List<PinnedMessageItem>> =
        executeWithAuthCheck { PinnedMessagesLambda(this, roomId)() as List<PinnedMessageItem> }

    suspend fun pinMessage(roomId: String, eventId: String): Result<Unit> = executeWithAuthCheck { api.pinMessage(roomId, eventId) }

    suspend fun unpinMessage(roomId: String, eventId: String): Result<Unit> = executeWithAuthCheck { api.unpinMessage(roomId, eventId) }

    suspend fun recallMessage(roomId: String, eventId: String): Result<Unit> = executeWithAuthCheck { api.recallMessage(roomId, eventId) }

    /** Deletes a message on the server (for everyone or only for the user) and from the cache. */
    suspend fun deleteMessage(roomId: String, eventId: String, forEveryone: Boolean): Result<Unit> =
        executeWithAuthCheck {
            api.deleteMessage(roomId, eventId, DeleteMessageRequest(forEveryone))
            syncManager.markDeletedLocally(roomId, eventId)
        }

    // ---- messages and sync ----

    suspend fun loadLatest(roomId: String, limit: Int, before: Long?): Result<MessagesPage> =
        executeWithAuthCheck { SyncMessagesLambda(this, roomId, limit, before)() }

    /** The newest page of a room as a list, oldest first. */
    suspend fun loadMessages(roomId: String): Result<List<MessageItem>> =
        loadLatest(roomId, 80, null).map { it.messages }

    suspend fun loadAround(roomId: String, anchorEventId: String): Result<MessagesPage> =
        executeWithAuthCheck { RefreshMessagesLambda(this, roomId, anchorEventId)() }

    suspend fun fetchMessagesAround(roomId: String, anchorEventId: String): Result<MessagesPage> = loadAround(roomId, anchorEventId)

    /** A text message, optionally a reply, with @mentions (numeric user ids, or "all"). */
    suspend fun sendMessage(roomId: String, body: String?, reply: MessageItem?, mentionUserIds: List<Long>, mentionAll: Boolean, clientMessageId: String?): Result<SendMessageResponse> =
        executeWithAuthCheck {
            SendMessageLambda(this, roomId, body.orEmpty(), clientMessageId, reply, mentionUserIds, mentionAll)() as SendMessageResponse
        }

    /** A GIF favourite sent into a room, optionally as a reply. */
    suspend fun sendMessage(roomId: String, gif: GifFavorite, reply: MessageItem?): Result<SendMessageResponse> = sendGif(roomId, gif, reply)

    suspend fun sendTextMessage(roomId: String, body: String, reply: MessageItem? = null, mentions: List<String> = emptyList()): Result<MessageItem> =
        sendMessage(roomId, body, reply, mentions.mapNotNull { it.toLongOrNull() }, mentions.contains("all"), null).map { it.message }

    suspend fun forwardMessage(roomId: String, message: MessageItem): Result<SendMessageResponse> =
        executeWithAuthCheck { ForwardMessage(this, roomId, message)() }

    suspend fun shareBusinessCard(roomId: String, user: UserSummary): Result<SendMessageResponse> =
        executeWithAuthCheck { SendContactLambda(this, roomId, user)() as SendMessageResponse }

    suspend fun sendGif(roomId: String, gif: GifFavorite, reply: MessageItem?): Result<SendMessageResponse> =
        executeWithAuthCheck { SendGifLambda(this, roomId, gif, reply)() as SendMessageResponse }

    suspend fun sendAlbum(roomId: String, body: String, images: List<AlbumImage>, clientMessageId: String?, reply: MessageItem?): Result<SendMessageResponse> =
        executeWithAuthCheck { SendAlbumLambda(images, clientMessageId, this, roomId, body, reply)() as SendMessageResponse }

    suspend fun sendMediaMessage(roomId: String, body: String, images: List<AlbumImage>, clientMessageId: String?, reply: MessageItem?): Result<SendMessageResponse> =
        sendAlbum(roomId, body, images, clientMessageId, reply)

    /** Keeps a message that arrived live (stream or own send) in the room's cache. */
    fun sendRoomMessage(roomId: String, message: MessageItem) {
        syncManager.saveMessages(roomId, listOf(message))
    }

    /** Whether the message was deleted on this device (it must not be shown again). */
    fun isDeletedLocally(roomId: String, eventId: String): Boolean = syncManager.isDeletedLocally(roomId, eventId)

    /** Catches up on updates since the stored position; each event goes to [onEvent]. */
    suspend fun sync(onEvent: (String, UpdateEventData) -> Any?): Result<Unit> =
        executeWithAuthCheck { UpdatesLoop(this, onEvent)() }

    suspend fun syncMessages(onEvent: (String, UpdateEventData) -> Any?): Result<Unit> = sync(onEvent)
    suspend fun syncAll(onEvent: (String, UpdateEventData) -> Any?): Result<Unit> = sync(onEvent)

    fun lastPts(): Long = syncManager.getPtsForAccount()

    fun savePts(pts: Long) = syncManager.setPts(pts)

    fun saveEvents(events: List<UpdateEvent>) = syncManager.applyEventBatch(events)

    suspend fun getUpdates(pts: Long, limit: Int): UpdatesPage = api.getUpdates(pts, limit)

    // ---- media and GIFs ----

    /** Uploads one file (multipart part "file"). */
    suspend fun uploadMedia(part: MultipartBody.Part): Result<MediaUploadResponse> =
        executeWithAuthCheck { api.uploadMedia(part.body.contentLength().takeIf { it >= 0 }, part) }

    suspend fun execute(part: MultipartBody.Part): Result<MediaUploadResponse> = uploadMedia(part)

    /**
     * Uploads through a presigned address: asks for the address, PUTs the bytes there (without
     * the session headers), then has the server register the file.
     */
    suspend fun uploadViaUploadUrl(name: String, contentType: String, body: RequestBody): Result<MediaUploadResponse> =
        executeWithAuthCheck {
            val size = body.contentLength()
            val target = UploadUrlLambda(this, name, contentType, size)()
            UploadBody(target, body)()
            CompleteUploadLambda(this, target, name, contentType, size)()
        }

    /**
     * Uploads a file (with an optional thumbnail) and sends it as a message shaped by [message];
     * [clientMessageId] is the local placeholder's id, made up when null.
     */
    suspend fun sendFile(roomId: String, message: MessageItem, file: MultipartBody.Part, thumbnail: MultipartBody.Part?, fileName: String, mimeType: String, clientMessageId: String?, echoLocally: Boolean): Result<SendMessageResponse> =
        executeWithAuthCheck { SendFileLambda(clientMessageId, this, file, thumbnail, roomId, message, fileName, mimeType, echoLocally)() as SendMessageResponse }

    /** Uploads a GIF and keeps it as a favourite of the user. */
    suspend fun uploadGif(part: MultipartBody.Part, fileName: String): Result<GifFavorite> =
        executeWithAuthCheck { UploadGif(this, part, fileName)() }

    @Suppress("UNCHECKED_CAST")
    suspend fun getGifs(): Result<List<GifFavorite>> = executeWithAuthCheck { GifsLambda(this)() as List<GifFavorite> }

    suspend fun deleteGifFavorite(id: String): Result<Unit> = executeWithAuthCheck { api.deleteGif(id) }

    // ---- friends and groups ----

    suspend fun fetchFriends(): Result<List<FriendSummary>> = executeWithAuthCheck { api.getFriends() }
    suspend fun loadFriends(): Result<List<FriendSummary>> = fetchFriends()

    /** The friend list for screens that handle failure themselves (throws on failure). */
    suspend fun listFriends(): List<FriendSummary> = fetchFriends().getOrThrow()

    @Suppress("UNCHECKED_CAST")
    suspend fun fetchFriendRequests(): Result<List<FriendSummary>> = executeWithAuthCheck { FriendRequestsLambda(this)() as List<FriendSummary> }
    suspend fun fetchRequests(): Result<List<FriendSummary>> = fetchFriendRequests()
    suspend fun listFriendRequests(): List<FriendSummary> = fetchFriendRequests().getOrThrow()

    suspend fun fetchContactsVersion(): Result<String> = executeWithAuthCheck { ContactsVersionLambda(this)() }

    /** Adds a friend by the 10-digit user code; [fromCard] marks a contact-card scan. */
    suspend fun addFriend(userCode: String, fromCard: Boolean = false): Result<FriendSummary> =
        executeWithAuthCheck { AddFriendLambda(this, userCode, fromCard)() as FriendSummary }

    suspend fun sendFriendRequest(userCode: String, fromCard: Boolean): Result<FriendSummary> = addFriend(userCode, fromCard)

    suspend fun acceptFriendRequest(requestId: Long): Result<FriendSummary> =
        executeWithAuthCheck { AcceptFriendRequestLambda(this, requestId)() }

    /** Declines a pending friend request (throws on failure). */
    suspend fun rejectFriendRequest(requestId: Long) {
        executeWithAuthCheck { api.rejectFriendRequest(requestId) }.getOrThrow()
    }

    suspend fun updateFriendRemark(userId: Long, remark: String): Result<Unit> =
        executeWithAuthCheck { FriendRemarkLambda(userId, this, remark)() }

    suspend fun saveRemark(userId: Long, remark: String): Result<Unit> = updateFriendRemark(userId, remark)
    suspend fun updateContactRemark(userId: Long, remark: String): Result<Unit> = updateFriendRemark(userId, remark)

    @Suppress("UNCHECKED_CAST")
    suspend fun searchGroups(keyword: String): Result<List<DiscoverableGroup>> =
        executeWithAuthCheck { GroupSearchLambda(this, keyword)() as List<DiscoverableGroup> }

    /** Asks to join a group; status "JOINED" means the user is in at once. */
    suspend fun requestJoinRoom(roomId: String, message: String): Result<Map<String, String>> =
        executeWithAuthCheck { api.requestToJoinRoom(roomId, mapOf("message" to message)) }

    suspend fun applyToGroup(roomId: String): Result<Map<String, String>> = requestJoinRoom(roomId, "")

    suspend fun getGroupJoinRequests(): Result<List<GroupJoinRequest>> = executeWithAuthCheck { api.getGroupJoinRequests() }
    suspend fun fetchGroupJoinRequests(): Result<List<GroupJoinRequest>> = getGroupJoinRequests()
    suspend fun fetchGroupRequests(): Result<List<GroupJoinRequest>> = getGroupJoinRequests()
    suspend fun listGroupRequests(): List<GroupJoinRequest> = getGroupJoinRequests().getOrThrow()

    suspend fun getRoomJoinRequests(roomId: String): Result<List<GroupJoinRequest>> = executeWithAuthCheck { api.getJoinRequests(roomId) }

    suspend fun handleJoinRequest(roomId: String, requestId: Long, approve: Boolean): Result<Map<String, String>> =
        executeWithAuthCheck { ApproveAction(this, roomId, requestId, approve)() }

    /** The same decision when only the request id is at hand: its group is looked up first. */
    suspend fun handleJoinRequest(requestId: Long, approve: Boolean): Result<Map<String, String>> {
        val request = getGroupJoinRequests().getOrElse { return Result.failure(it) }.firstOrNull { it.id == requestId }
            ?: return Result.failure(IllegalStateException("入群申请不存在"))
        return handleJoinRequest(request.roomId, requestId, approve)
    }

    /** Approves (or declines) the pending join requests of a group the user manages (throws on failure). */
    suspend fun acceptGroupInvite(roomId: String) = decideGroupRequests(roomId, true)
    suspend fun rejectGroupInvite(roomId: String) = decideGroupRequests(roomId, false)

    private suspend fun decideGroupRequests(roomId: String, approve: Boolean) {
        for (request in getGroupJoinRequests().getOrThrow().filter { it.roomId == roomId }) {
            handleJoinRequest(roomId, request.id, approve).getOrThrow()
        }
    }

    /**
     * The group search settings. The server has no such setting: the group hint shows from level
     * 2 on, and a user's group level is 0 until the server says otherwise.
     */
    suspend fun getGroupConfig(): Result<GroupConfig> = Result.success(GroupConfig())

    // ---- calls and meetings ----

    suspend fun createCall(calleeId: Long, roomId: String, type: String, offerSdp: String, callerKey: String): Result<CallCreateResponse> =
        executeWithAuthCheck { CreateCallLambda(this, calleeId, roomId, type, offerSdp, callerKey)() as CallCreateResponse }

    suspend fun exchangeKeys(callId: String, answerSdp: String, calleeKey: String): Result<Map<String, String>> =
        executeWithAuthCheck { AnswerCallLambda(this, callId, answerSdp, calleeKey)() }

    suspend fun sendIceCandidate(callId: String, sdpMid: String?, sdpMLineIndex: Int, candidate: String): Result<Map<String, String>> =
        executeWithAuthCheck { api.addIceCandidates(callId, CallCandidateRequest(sdpMid, sdpMLineIndex, candidate)) }

    suspend fun pollSignals(after: Long, callId: String): Result<CallSignalsResponse> =
        executeWithAuthCheck { CallSignalsLambda(after, this, callId)() as CallSignalsResponse }

    suspend fun endCall(callId: String, reason: String): Result<Map<String, String>> =
        executeWithAuthCheck { EndCall(this, callId, reason)() }

    suspend fun rejectCall(callId: String, reason: String): Result<Map<String, String>> = endCall(callId, reason)

    suspend fun updateCallStatus(callId: String, status: String): Result<Map<String, String>> = endCall(callId, status)

    suspend fun createMeeting(): Result<JsonObject> = executeWithAuthCheck { CreateMeetingLambda(this)() as JsonObject }

    suspend fun loadMeetings(): Result<JsonObject> = executeWithAuthCheck { api.getMeetings() }

    suspend fun meetingAction(roomId: String, json: JsonObject): Result<JsonElement> =
        executeWithAuthCheck { MeetingActionLambda(this, roomId, json)() as JsonElement }

    // ---- wallet, red packets, identity, points ----

    suspend fun getWallet(scope: String): Result<WalletSnapshot> = executeWithAuthCheck { WalletLambda(this, scope)() as WalletSnapshot }
    suspend fun fetchWallet(scope: String): Result<WalletSnapshot> = getWallet(scope)

    /** The personal balance in yuan. */
    suspend fun getMyBalance(): Result<WalletBalance> =
        getWallet("personal").map { WalletBalance(true, it.balanceCents / 100.0) }

    /** The personal ledger with income and expense totals, overall and per reason. */
    suspend fun listWalletLedger(): Result<WalletLedger> = getWallet("personal").map { WalletLedger.of(it.ledger) }

    suspend fun getPayoutAccounts(scope: String): Result<List<PayoutAccount>> = executeWithAuthCheck { api.getPayoutAccounts(scope) }
    suspend fun fetchPayoutAccounts(scope: String): Result<List<PayoutAccount>> = getPayoutAccounts(scope)
    suspend fun fetchPaymentMethods(scope: String): Result<List<PayoutAccount>> = getPayoutAccounts(scope)

    suspend fun createPayoutAccount(request: CreatePayoutAccountRequest): Result<PayoutAccount> =
        executeWithAuthCheck { api.createPayoutAccount(request) }
    suspend fun createAccount(request: CreatePayoutAccountRequest): Result<PayoutAccount> = createPayoutAccount(request)

    suspend fun updatePayoutAccount(id: Long, request: CreatePayoutAccountRequest): Result<PayoutAccount> =
        executeWithAuthCheck { api.updatePayoutAccount(id, request) }
    suspend fun updateAccount(id: Long, request: CreatePayoutAccountRequest): Result<PayoutAccount> = updatePayoutAccount(id, request)

    suspend fun deletePayoutAccount(id: Long): Result<Map<String, Boolean>> = executeWithAuthCheck { DeletePayoutAccount(this, id)() }
    suspend fun deleteAccount(id: Long): Result<Map<String, Boolean>> = deletePayoutAccount(id)

    suspend fun createWithdrawal(request: CreateWithdrawalRequest): Result<WithdrawalRequest> =
        executeWithAuthCheck { api.createWithdrawal(request) }

    suspend fun getPaymentPasswordStatus(): Result<PaymentPasswordStatus> =
        executeWithAuthCheck { PaymentPasswordStatusLambda(this)() as PaymentPasswordStatus }

    /** Sets the 6-digit payment password; [oldPassword] is empty when none is set yet. */
    suspend fun setPaymentPassword(oldPassword: String, password: String): Result<PaymentPasswordStatus> =
        executeWithAuthCheck { SetPaymentPasswordLambda(this, password, oldPassword)() as PaymentPasswordStatus }

    suspend fun createRedPacket(roomId: String, request: CreateRedPacketRequest): Result<CreateRedPacketResponse> =
        executeWithAuthCheck { api.sendRedPacket(roomId, request) }
    suspend fun sendRedPacket(roomId: String, request: CreateRedPacketRequest): Result<CreateRedPacketResponse> = createRedPacket(roomId, request)

    suspend fun openRedPacket(packetId: String): Result<RedPacketDetail> = executeWithAuthCheck { api.getRedPacket(packetId) }

    suspend fun claimRedPacket(packetId: String): Result<RedPacketDetail> = executeWithAuthCheck { api.claimRedPacket(packetId) }

    suspend fun getIdentityStatus(): Result<IdentityStatus> = executeWithAuthCheck { IdentityRequestLambda(this)() as IdentityStatus }
    suspend fun loadStatus(): Result<IdentityStatus> = getIdentityStatus()

    /** The identity check state for screens that handle failure themselves (throws on failure). */
    suspend fun getIdentity(): IdentityStatus = getIdentityStatus().getOrThrow()

    suspend fun updateIdentity(request: SubmitIdentityRequest): Result<IdentityStatus> = executeWithAuthCheck { api.updateIdentity(request) }

    /** Submits name, 18-character id number and the two uploaded photos (throws on failure). */
    suspend fun submitIdentity(realName: String, idNumber: String, frontUrl: String, backUrl: String): IdentityStatus =
        updateIdentity(SubmitIdentityRequest(realName, idNumber, frontUrl, backUrl)).getOrThrow()

    suspend fun getPoints(): Result<PointsSummary> = executeWithAuthCheck { api.getPoints() }
    suspend fun fetchCheckinStatus(): Result<PointsSummary> = getPoints()
    suspend fun getPointsSummary(): Result<PointsSummary> = getPoints()

    suspend fun checkIn(): Result<PointsSummary> = executeWithAuthCheck { api.checkIn() }
    suspend fun dailyCheckIn(): Result<PointsSummary> = checkIn()

    suspend fun getPointsProducts(): Result<List<PointsProduct>> = executeWithAuthCheck { api.getPointsProducts() }

    suspend fun getPointsOrders(): Result<List<PointsOrder>> = executeWithAuthCheck { api.getPointsOrders() }

    suspend fun createPointsOrder(request: PointsOrderRequest): Result<PointsOrder> = executeWithAuthCheck { api.createPointsOrder(request) }

    companion object {
        /** The one realtime stream of the process (see [connectRealtime]). */
        @Volatile private var realtime: EventStreamClient? = null
        @Volatile private var realtimeToken: String? = null
        private val realtimeScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        /** A plain client (no session headers) for uploads to presigned addresses. */
        val httpConfig: OkHttpClient by lazy { OkHttpClient() }

        /** The text shown for a server error: its message, else its code. */
        fun formatErrorMessage(code: String?, message: String?): String? =
            message?.takeIf { it.isNotBlank() } ?: code?.takeIf { it.isNotBlank() }
    }
}
