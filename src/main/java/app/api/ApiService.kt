package app.api

import app.model.AppHomeTab
import app.model.CallAnswerRequest
import app.model.CallCandidateRequest
import app.model.CallCreateRequest
import app.model.CallCreateResponse
import app.model.CallEndRequest
import app.model.CallSignalsResponse
import app.model.CommunicationCapabilities
import app.model.CreateDmRequest
import app.model.CreateDmResponse
import app.model.CreateGroupRequest
import app.model.CreatePayoutAccountRequest
import app.model.CreateRedPacketRequest
import app.model.CreateRedPacketResponse
import app.model.CreateWithdrawalRequest
import app.model.DeleteMessageRequest
import app.model.DiscoverableGroup
import app.model.DiscoveryPageItem
import app.model.FriendRemarkRequest
import app.model.FriendSummary
import app.model.GifFavorite
import app.model.GroupJoinRequest
import app.model.IdentityStatus
import app.model.InviteRoomMembersRequest
import app.model.LoginRequest
import app.model.LoginResponse
import app.model.MarkReadRequest
import app.model.MediaUploadCompleteRequest
import app.model.MediaUploadResponse
import app.model.MediaUploadUrlRequest
import app.model.MediaUploadUrlResponse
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
import app.model.RegisterRequest
import app.model.RoomMediaPage
import app.model.RoomMembersLookupRequest
import app.model.RoomMembersPage
import app.model.RoomPreferencesRequest
import app.model.RoomProfile
import app.model.RoomSummary
import app.model.SaveGifFavoriteRequest
import app.model.SendMessageRequest
import app.model.SendMessageResponse
import app.model.SetPaymentPasswordRequest
import app.model.SubmitIdentityRequest
import app.model.UpdateProfileRequest
import app.model.UpdatesPage
import app.model.UserCodeUser
import app.model.UserInfo
import app.model.UserSummary
import app.model.WalletSnapshot
import app.model.WithdrawalRequest
import app.model.AddFriendRequest
import okhttp3.MultipartBody.Part as Callback
import retrofit2.http.Body as BodyParam
import retrofit2.http.Header as HeaderParam
import retrofit2.http.DELETE as HttpDelete
import retrofit2.http.GET as HttpGet
import retrofit2.http.HTTP as HttpMethod
import retrofit2.http.POST as HttpPost
import retrofit2.http.PUT as HttpPut
import retrofit2.http.Multipart as MultipartForm
import retrofit2.http.Part as PartParam
import retrofit2.http.Path as PathParam
import retrofit2.http.Query as QueryParam
import com.google.gson.JsonObject as t_2

interface ApiService {
    @HttpPost("api/auth/login")
    suspend fun login(@BodyParam request: LoginRequest): LoginResponse

    @HttpPost("api/auth/register")
    suspend fun register(@BodyParam request: RegisterRequest): LoginResponse

    @HttpGet("api/auth/me")
    suspend fun getCurrentUser(): UserInfo

    @HttpPut("api/auth/me")
    suspend fun updateProfile(@BodyParam request: UpdateProfileRequest): UserInfo

    @HttpGet("api/app-home-tab")
    suspend fun getAppHomeTab(): AppHomeTab

    @HttpGet("api/rooms")
    suspend fun getRooms(): List<RoomSummary>

    @HttpPost("api/rooms/dm")
    suspend fun createDirectRoom(@BodyParam request: CreateDmRequest): CreateDmResponse

    @HttpPost("api/rooms/group")
    suspend fun createGroupRoom(@BodyParam request: CreateGroupRequest): CreateDmResponse

    @HttpPost("api/rooms/{roomId}/invite")
    suspend fun inviteToRoom(
        @PathParam("roomId", encoded = true) roomId: String,
        @BodyParam request: InviteRoomMembersRequest
    ): RoomProfile

    @MultipartForm
    @HttpPost("api/media")
    suspend fun uploadMedia(
        @HeaderParam("X-File-Size") fileSize: Long?,
        @PartParam file: Callback
    ): MediaUploadResponse

    @HttpPost("api/media/upload-url")
    suspend fun requestMediaUploadUrl(@BodyParam request: MediaUploadUrlRequest): MediaUploadUrlResponse

    @HttpPost("api/media/complete")
    suspend fun completeMediaUpload(@BodyParam request: MediaUploadCompleteRequest): MediaUploadResponse

    @HttpPost("api/calls")
    suspend fun createCall(@BodyParam request: CallCreateRequest): CallCreateResponse

    @HttpGet("api/calls/{callId}/signals")
    suspend fun getCallSignals(@PathParam("callId") callId: String, @QueryParam("after") after: Long): CallSignalsResponse

    @HttpPost("api/calls/{callId}/answer")
    suspend fun answerCall(@PathParam("callId") callId: String, @BodyParam request: CallAnswerRequest): Map<String, String>

    @HttpPost("api/calls/{callId}/candidates")
    suspend fun addIceCandidates(@PathParam("callId") callId: String, @BodyParam request: CallCandidateRequest): Map<String, String>

    @HttpPost("api/calls/{callId}/end")
    suspend fun endCall(@PathParam("callId") callId: String, @BodyParam request: CallEndRequest): Map<String, String>

    @HttpPost("api/rooms/{roomId}/meeting")
    suspend fun handleMeetingAction(@PathParam("roomId") roomId: String, @BodyParam action: t_2): t_2

    @HttpPost("api/meetings")
    suspend fun createMeeting(): t_2

    @HttpGet("api/meetings")
    suspend fun getMeetings(): t_2

    @HttpGet("api/users/search")
    suspend fun searchUsers(@QueryParam("keyword") keyword: String): List<UserSummary>

    @HttpGet("api/app-version")
    suspend fun getAppVersion(
        @QueryParam("platform") platform: String,
        @QueryParam("version") currentVersion: String
    ): AppVersionResponse

    @HttpPost("api/rooms/{roomId}/join-requests")
    suspend fun requestToJoinRoom(
        @PathParam("roomId") roomId: String,
        @BodyParam body: Map<String, String>
    ): Map<String, String>

    @HttpGet("api/discovery")
    suspend fun getDiscovery(): List<DiscoveryPageItem>

    @HttpGet("api/users/by-code")
    suspend fun getUserByCode(@QueryParam("code") code: String): UserCodeUser

    @HttpPost("api/red-packets/{packetId}/claim")
    suspend fun claimRedPacket(@PathParam("packetId") packetId: String): RedPacketDetail

    @HttpGet("api/red-packets/{packetId}")
    suspend fun getRedPacket(@PathParam("packetId") packetId: String): RedPacketDetail

    @HttpGet("api/friends")
    suspend fun getFriends(): List<FriendSummary>

    @HttpGet("api/friends/version")
    suspend fun getFriendsVersion(): Map<String, String>

    @HttpGet("api/friends/requests")
    suspend fun getFriendRequests(): List<FriendSummary>

    @HttpPut("api/friends/{userId}/remark")
    suspend fun updateFriendRemark(@PathParam("userId") userId: Long, @BodyParam request: FriendRemarkRequest): Map<String, String>

    @HttpPost("api/friends")
    suspend fun addFriend(@BodyParam request: AddFriendRequest, @HeaderParam("X-IM-Friend-Source") source: String?): FriendSummary

    @HttpPost("api/friends/requests/{requestId}/accept")
    suspend fun acceptFriendRequest(@PathParam("requestId") requestId: Long): FriendSummary

    @HttpPost("api/friends/requests/{requestId}/reject")
    suspend fun rejectFriendRequest(@PathParam("requestId") requestId: Long): Map<String, String>

    @HttpGet("api/rooms/{roomId}/members")
    suspend fun getRoomMembers(
        @PathParam(encoded = true, value = "roomId") roomId: String,
        @QueryParam("offset") offset: Int,
        @QueryParam("limit") limit: Int,
        @QueryParam("q") keyword: String?
    ): RoomMembersPage

    @HttpPost("api/rooms/{roomId}/members/lookup")
    suspend fun lookupRoomMembers(
        @PathParam("roomId") roomId: String,
        @BodyParam request: RoomMembersLookupRequest
    ): Map<String, List<String>>

    @HttpDelete("api/rooms/{roomId}/history")
    suspend fun clearRoomHistory(@PathParam(encoded = true, value = "roomId") roomId: String)

    @HttpPut("api/rooms/{roomId}/preferences")
    suspend fun updateRoomPreferences(@PathParam(encoded = true, value = "roomId") roomId: String, @BodyParam request: RoomPreferencesRequest)

    @HttpPut("api/rooms/{roomId}/all-muted")
    suspend fun setRoomAllMuted(
        @PathParam(encoded = true, value = "roomId") roomId: String,
        @BodyParam body: Map<String, Boolean>
    ): Map<String, Boolean>

    @HttpGet("api/rooms/{roomId}/profile")
    suspend fun getRoomProfile(
        @PathParam(encoded = true, value = "roomId") roomId: String,
        @QueryParam("includeMediaSummary") includeMediaSummary: Boolean
    ): RoomProfile

    @HttpGet("api/rooms/{roomId}/media")
    suspend fun getRoomMedia(
        @PathParam(encoded = true, value = "roomId") roomId: String,
        @QueryParam("type") type: String,
        @QueryParam("limit") limit: Int,
        @QueryParam("before") before: Long?
    ): RoomMediaPage

    @HttpPut("api/rooms/{roomId}/admins/{username}")
    suspend fun addRoomAdmin(
        @PathParam(encoded = true, value = "roomId") roomId: String,
        @PathParam(encoded = true, value = "username") username: String
    )

    @HttpDelete("api/rooms/{roomId}/admins/{username}")
    suspend fun removeRoomAdmin(
        @PathParam(encoded = true, value = "roomId") roomId: String,
        @PathParam(encoded = true, value = "username") username: String
    )

    @HttpPut("api/rooms/{roomId}/owner/{username}")
    suspend fun transferRoomOwner(
        @PathParam(encoded = true, value = "roomId") roomId: String,
        @PathParam(encoded = true, value = "username") username: String
    )

    @HttpGet("api/rooms/{roomId}/join-requests")
    suspend fun getJoinRequests(@PathParam("roomId") roomId: String): List<GroupJoinRequest>

    @HttpGet("api/groups/search")
    suspend fun searchGroups(@QueryParam("keyword") keyword: String): List<DiscoverableGroup>

    @HttpGet("api/groups/join-requests")
    suspend fun getGroupJoinRequests(): List<GroupJoinRequest>

    @HttpPut("api/rooms/{roomId}/join-requests/{requestId}")
    suspend fun updateJoinRequest(
        @PathParam("roomId") roomId: String,
        @PathParam("requestId") requestId: Long,
        @BodyParam body: Map<String, String>
    ): Map<String, String>

    @HttpGet("api/rooms/{roomId}/messages")
    suspend fun getRoomMessages(
        @PathParam(encoded = true, value = "roomId") roomId: String,
        @QueryParam("from") from: String?,
        @QueryParam("limit") limit: Int,
        @QueryParam("before") before: Long?,
        @QueryParam("anchor") anchor: String?,
        @QueryParam("beforeCount") beforeCount: Int?,
        @QueryParam("afterCount") afterCount: Int?
    ): MessagesPage

    @HttpGet("api/updates")
    suspend fun getUpdates(@QueryParam("pts") after: Long, @QueryParam("limit") limit: Int): UpdatesPage

    @HttpPost("api/rooms/{roomId}/messages")
    suspend fun sendMessage(@PathParam(encoded = true, value = "roomId") roomId: String, @BodyParam request: SendMessageRequest): SendMessageResponse

    @HttpPost("api/rooms/{roomId}/read")
    suspend fun markRoomRead(@PathParam(encoded = true, value = "roomId") roomId: String, @BodyParam request: MarkReadRequest)

    @HttpGet("api/rooms/{roomId}/pins")
    suspend fun getPinnedMessages(@PathParam(encoded = true, value = "roomId") roomId: String): List<PinnedMessageItem>

    @HttpPost("api/rooms/{roomId}/messages/{eventId}/pin")
    suspend fun pinMessage(
        @PathParam(encoded = true, value = "roomId") roomId: String,
        @PathParam(encoded = true, value = "eventId") eventId: String
    )

    @HttpDelete("api/rooms/{roomId}/messages/{eventId}/pin")
    suspend fun unpinMessage(
        @PathParam(encoded = true, value = "roomId") roomId: String,
        @PathParam(encoded = true, value = "eventId") eventId: String
    )

    @HttpPost("api/rooms/{roomId}/messages/{eventId}/recall")
    suspend fun recallMessage(
        @PathParam(encoded = true, value = "roomId") roomId: String,
        @PathParam(encoded = true, value = "eventId") eventId: String
    )

    @HttpMethod(method = "DELETE", path = "api/rooms/{roomId}/messages/{eventId}", hasBody = true)
    suspend fun deleteMessage(
        @PathParam(encoded = true, value = "roomId") roomId: String,
        @PathParam(encoded = true, value = "eventId") eventId: String,
        @BodyParam request: DeleteMessageRequest
    )

    @HttpGet("api/users/{userId}/balances")
    suspend fun getUserBalances(@PathParam("userId") userId: Long): PeerBalances

    @HttpGet("api/system/capabilities")
    suspend fun getSystemCapabilities(): CommunicationCapabilities

    @HttpGet("api/wallet")
    suspend fun getWallet(@QueryParam("scope") scope: String): WalletSnapshot

    @HttpGet("api/wallet/payout-accounts")
    suspend fun getPayoutAccounts(@QueryParam("scope") scope: String): List<PayoutAccount>

    @HttpPost("api/wallet/payout-accounts")
    suspend fun createPayoutAccount(@BodyParam request: CreatePayoutAccountRequest): PayoutAccount

    @HttpPut("api/wallet/payout-accounts/{id}")
    suspend fun updatePayoutAccount(@PathParam("id") id: Long, @BodyParam request: CreatePayoutAccountRequest): PayoutAccount

    @HttpDelete("api/wallet/payout-accounts/{id}")
    suspend fun deletePayoutAccount(@PathParam("id") id: Long): Map<String, Boolean>

    @HttpPost("api/wallet/withdrawals")
    suspend fun createWithdrawal(@BodyParam request: CreateWithdrawalRequest): WithdrawalRequest

    @HttpGet("api/wallet/payment-password")
    suspend fun getPaymentPasswordStatus(): PaymentPasswordStatus

    @HttpPut("api/wallet/payment-password")
    suspend fun updatePaymentPassword(@BodyParam request: SetPaymentPasswordRequest): PaymentPasswordStatus

    @HttpGet("api/gifs")
    suspend fun getGifs(): List<GifFavorite>

    @HttpPost("api/gifs")
    suspend fun createGif(@BodyParam request: SaveGifFavoriteRequest): GifFavorite

    @HttpDelete("api/gifs/{id}")
    suspend fun deleteGif(@PathParam("id") id: String)

    @HttpGet("api/identity")
    suspend fun getIdentity(): IdentityStatus

    @HttpPost("api/identity")
    suspend fun updateIdentity(@BodyParam request: SubmitIdentityRequest): IdentityStatus

    @HttpPost("api/rooms/{roomId}/red-packets")
    suspend fun sendRedPacket(
        @PathParam(encoded = true, value = "roomId") roomId: String,
        @BodyParam request: CreateRedPacketRequest
    ): CreateRedPacketResponse

    @HttpGet("api/points")
    suspend fun getPoints(): PointsSummary

    @HttpPost("api/points/checkin")
    suspend fun checkIn(): PointsSummary

    @HttpGet("api/points/products")
    suspend fun getPointsProducts(): List<PointsProduct>

    @HttpGet("api/points/orders")
    suspend fun getPointsOrders(): List<PointsOrder>

    @HttpPost("api/points/orders")
    suspend fun createPointsOrder(@BodyParam request: PointsOrderRequest): PointsOrder
}
