/*
 * Declares the app's server endpoints as a Retrofit interface, which ApiClient.createService turns
 * into a live object running through its UploadCallFactory and Gson converter. Each suspend method
 * sends one HTTP request and returns the decoded body; a non-2xx status throws HttpException
 * instead. Paths have no leading slash, so Retrofit resolves them under the base URL's own path
 * rather than at the host root. Methods with no return type discard the response body. Nullable
 * @Query and @Header arguments are dropped from the request when null, while non-null ones are
 * always sent.
 */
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
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Multipart
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import com.google.gson.JsonObject

interface ApiService {
    /**
     * Login and register both decode into LoginResponse, so a change to that model affects both
     * calls.
     */
    @POST("api/auth/login")
    suspend fun login(@Body request: LoginRequest): LoginResponse

    @POST("api/auth/register")
    suspend fun register(@Body request: RegisterRequest): LoginResponse

    /**
     * GET and PUT share this path: the first reads the profile, the second writes it, and both
     * decode UserInfo.
     */
    @GET("api/auth/me")
    suspend fun getCurrentUser(): UserInfo

    @PUT("api/auth/me")
    suspend fun updateProfile(@Body request: UpdateProfileRequest): UserInfo

    @GET("api/app-home-tab")
    suspend fun getAppHomeTab(): AppHomeTab

    @GET("api/rooms")
    suspend fun getRooms(): List<RoomSummary>

    @POST("api/rooms/dm")
    suspend fun createDirectRoom(@Body request: CreateDmRequest): CreateDmResponse

    /**
     * Returns the same CreateDmResponse as createDirectRoom, so that one model serves both room
     * kinds.
     */
    @POST("api/rooms/group")
    suspend fun createGroupRoom(@Body request: CreateGroupRequest): CreateDmResponse

    /**
     * encoded = true makes Retrofit insert roomId as given, without percent-encoding, so the
     * caller must pass a value already fit for a URL path; the same holds for every path argument
     * marked encoded below.
     */
    @POST("api/rooms/{roomId}/invite")
    suspend fun inviteToRoom(
        @Path("roomId", encoded = true) roomId: String,
        @Body request: InviteRoomMembersRequest
    ): RoomProfile

    @Multipart
    @POST("api/media")
    suspend fun uploadMedia(
        @Header("X-File-Size") fileSize: Long?,
        @Part file: MultipartBody.Part
    ): MediaUploadResponse

    /**
     * Ends, through completeMediaUpload, in the same MediaUploadResponse that uploadMedia returns,
     * so callers handle one result type whichever route they take.
     */
    @POST("api/media/upload-url")
    suspend fun requestMediaUploadUrl(@Body request: MediaUploadUrlRequest): MediaUploadUrlResponse

    @POST("api/media/complete")
    suspend fun completeMediaUpload(@Body request: MediaUploadCompleteRequest): MediaUploadResponse

    @POST("api/calls")
    suspend fun createCall(@Body request: CallCreateRequest): CallCreateResponse

    /**
     * after is non-null and so always sent, for example ?after=0; callId is not marked encoded, so
     * Retrofit percent-encodes it.
     */
    @GET("api/calls/{callId}/signals")
    suspend fun getCallSignals(@Path("callId") callId: String, @Query("after") after: Long): CallSignalsResponse

    /**
     * Answer, candidates and end decode into a flat string map rather than a model class.
     */
    @POST("api/calls/{callId}/answer")
    suspend fun answerCall(@Path("callId") callId: String, @Body request: CallAnswerRequest): Map<String, String>

    @POST("api/calls/{callId}/candidates")
    suspend fun addIceCandidates(@Path("callId") callId: String, @Body request: CallCandidateRequest): Map<String, String>

    @POST("api/calls/{callId}/end")
    suspend fun endCall(@Path("callId") callId: String, @Body request: CallEndRequest): Map<String, String>

    /**
     * Both the action and the result are raw JsonObjects, so the request shape is whatever the
     * caller builds; roomId is percent-encoded here, unlike most roomId routes.
     */
    @POST("api/rooms/{roomId}/meeting")
    suspend fun handleMeetingAction(@Path("roomId") roomId: String, @Body action: JsonObject): JsonObject

    @POST("api/meetings")
    suspend fun createMeeting(): JsonObject

    @GET("api/meetings")
    suspend fun getMeetings(): JsonObject

    @GET("api/users/search")
    suspend fun searchUsers(@Query("keyword") keyword: String): List<UserSummary>

    /**
     * currentVersion is sent under the query name version; AppVersionResponse fills any field the
     * reply leaves out.
     */
    @GET("api/app-version")
    suspend fun getAppVersion(
        @Query("platform") platform: String,
        @Query("version") currentVersion: String
    ): AppVersionResponse

    /**
     * The string map is written as a flat JSON object; roomId is percent-encoded here.
     */
    @POST("api/rooms/{roomId}/join-requests")
    suspend fun requestToJoinRoom(
        @Path("roomId") roomId: String,
        @Body body: Map<String, String>
    ): Map<String, String>

    @GET("api/discovery")
    suspend fun getDiscovery(): List<DiscoveryPageItem>

    @GET("api/users/by-code")
    suspend fun getUserByCode(@Query("code") code: String): UserCodeUser

    /**
     * Claiming is a POST and reading is a GET on the same packet path; both decode
     * RedPacketDetail.
     */
    @POST("api/red-packets/{packetId}/claim")
    suspend fun claimRedPacket(@Path("packetId") packetId: String): RedPacketDetail

    @GET("api/red-packets/{packetId}")
    suspend fun getRedPacket(@Path("packetId") packetId: String): RedPacketDetail

    @GET("api/friends")
    suspend fun getFriends(): List<FriendSummary>

    @GET("api/friends/version")
    suspend fun getFriendsVersion(): Map<String, String>

    @GET("api/friends/requests")
    suspend fun getFriendRequests(): List<FriendSummary>

    /**
     * userId is written into the path as a decimal number.
     */
    @PUT("api/friends/{userId}/remark")
    suspend fun updateFriendRemark(@Path("userId") userId: Long, @Body request: FriendRemarkRequest): Map<String, String>

    /**
     * A null source drops the X-IM-Friend-Source header from the request.
     */
    @POST("api/friends")
    suspend fun addFriend(@Body request: AddFriendRequest, @Header("X-IM-Friend-Source") source: String?): FriendSummary

    @POST("api/friends/requests/{requestId}/accept")
    suspend fun acceptFriendRequest(@Path("requestId") requestId: Long): FriendSummary

    @POST("api/friends/requests/{requestId}/reject")
    suspend fun rejectFriendRequest(@Path("requestId") requestId: Long): Map<String, String>

    /**
     * offset and limit are always sent and a null keyword drops q, so offset 40, limit 20 and no
     * keyword give ?offset=40&limit=20.
     */
    @GET("api/rooms/{roomId}/members")
    suspend fun getRoomMembers(
        @Path(encoded = true, value = "roomId") roomId: String,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
        @Query("q") keyword: String?
    ): RoomMembersPage

    /**
     * roomId is percent-encoded here; the reply maps string keys to lists of strings.
     */
    @POST("api/rooms/{roomId}/members/lookup")
    suspend fun lookupRoomMembers(
        @Path("roomId") roomId: String,
        @Body request: RoomMembersLookupRequest
    ): Map<String, List<String>>

    @DELETE("api/rooms/{roomId}/history")
    suspend fun clearRoomHistory(@Path(encoded = true, value = "roomId") roomId: String)

    @PUT("api/rooms/{roomId}/preferences")
    suspend fun updateRoomPreferences(@Path(encoded = true, value = "roomId") roomId: String, @Body request: RoomPreferencesRequest)

    /**
     * The boolean map is written as a flat JSON object and the reply is read the same way.
     */
    @PUT("api/rooms/{roomId}/all-muted")
    suspend fun setRoomAllMuted(
        @Path(encoded = true, value = "roomId") roomId: String,
        @Body body: Map<String, Boolean>
    ): Map<String, Boolean>

    /**
     * includeMediaSummary is always sent, as true or false.
     */
    @GET("api/rooms/{roomId}/profile")
    suspend fun getRoomProfile(
        @Path(encoded = true, value = "roomId") roomId: String,
        @Query("includeMediaSummary") includeMediaSummary: Boolean
    ): RoomProfile

    /**
     * A null before drops that query, so only type and limit go out.
     */
    @GET("api/rooms/{roomId}/media")
    suspend fun getRoomMedia(
        @Path(encoded = true, value = "roomId") roomId: String,
        @Query("type") type: String,
        @Query("limit") limit: Int,
        @Query("before") before: Long?
    ): RoomMediaPage

    /**
     * Adding is a PUT and removing is a DELETE on the same admin path.
     */
    @PUT("api/rooms/{roomId}/admins/{username}")
    suspend fun addRoomAdmin(
        @Path(encoded = true, value = "roomId") roomId: String,
        @Path(encoded = true, value = "username") username: String
    )

    @DELETE("api/rooms/{roomId}/admins/{username}")
    suspend fun removeRoomAdmin(
        @Path(encoded = true, value = "roomId") roomId: String,
        @Path(encoded = true, value = "username") username: String
    )

    @PUT("api/rooms/{roomId}/owner/{username}")
    suspend fun transferRoomOwner(
        @Path(encoded = true, value = "roomId") roomId: String,
        @Path(encoded = true, value = "username") username: String
    )

    /**
     * Unlike most roomId routes, this one and updateJoinRequest percent-encode roomId.
     */
    @GET("api/rooms/{roomId}/join-requests")
    suspend fun getJoinRequests(@Path("roomId") roomId: String): List<GroupJoinRequest>

    @GET("api/groups/search")
    suspend fun searchGroups(@Query("keyword") keyword: String): List<DiscoverableGroup>

    @GET("api/groups/join-requests")
    suspend fun getGroupJoinRequests(): List<GroupJoinRequest>

    @PUT("api/rooms/{roomId}/join-requests/{requestId}")
    suspend fun updateJoinRequest(
        @Path("roomId") roomId: String,
        @Path("requestId") requestId: Long,
        @Body body: Map<String, String>
    ): Map<String, String>

    /**
     * Each null argument is dropped from the query, so limit 30, anchor a, beforeCount 10,
     * afterCount 10 and the rest null give ?limit=30&anchor=a&beforeCount=10&afterCount=10.
     */
    @GET("api/rooms/{roomId}/messages")
    suspend fun getRoomMessages(
        @Path(encoded = true, value = "roomId") roomId: String,
        @Query("from") from: String?,
        @Query("limit") limit: Int,
        @Query("before") before: Long?,
        @Query("anchor") anchor: String?,
        @Query("beforeCount") beforeCount: Int?,
        @Query("afterCount") afterCount: Int?
    ): MessagesPage

    /**
     * The argument named after goes out as the pts query.
     */
    @GET("api/updates")
    suspend fun getUpdates(@Query("pts") after: Long, @Query("limit") limit: Int): UpdatesPage

    @POST("api/rooms/{roomId}/messages")
    suspend fun sendMessage(@Path(encoded = true, value = "roomId") roomId: String, @Body request: SendMessageRequest): SendMessageResponse

    @POST("api/rooms/{roomId}/read")
    suspend fun markRoomRead(@Path(encoded = true, value = "roomId") roomId: String, @Body request: MarkReadRequest)

    @GET("api/rooms/{roomId}/pins")
    suspend fun getPinnedMessages(@Path(encoded = true, value = "roomId") roomId: String): List<PinnedMessageItem>

    /**
     * Pin and unpin share one path and differ only by method.
     */
    @POST("api/rooms/{roomId}/messages/{eventId}/pin")
    suspend fun pinMessage(
        @Path(encoded = true, value = "roomId") roomId: String,
        @Path(encoded = true, value = "eventId") eventId: String
    )

    @DELETE("api/rooms/{roomId}/messages/{eventId}/pin")
    suspend fun unpinMessage(
        @Path(encoded = true, value = "roomId") roomId: String,
        @Path(encoded = true, value = "eventId") eventId: String
    )

    @POST("api/rooms/{roomId}/messages/{eventId}/recall")
    suspend fun recallMessage(
        @Path(encoded = true, value = "roomId") roomId: String,
        @Path(encoded = true, value = "eventId") eventId: String
    )

    @HTTP(method = "DELETE", path = "api/rooms/{roomId}/messages/{eventId}", hasBody = true)
    suspend fun deleteMessage(
        @Path(encoded = true, value = "roomId") roomId: String,
        @Path(encoded = true, value = "eventId") eventId: String,
        @Body request: DeleteMessageRequest
    )

    @GET("api/users/{userId}/balances")
    suspend fun getUserBalances(@Path("userId") userId: Long): PeerBalances

    @GET("api/system/capabilities")
    suspend fun getSystemCapabilities(): CommunicationCapabilities

    /**
     * scope is non-null and so always sent, here and in getPayoutAccounts.
     */
    @GET("api/wallet")
    suspend fun getWallet(@Query("scope") scope: String): WalletSnapshot

    @GET("api/wallet/payout-accounts")
    suspend fun getPayoutAccounts(@Query("scope") scope: String): List<PayoutAccount>

    @POST("api/wallet/payout-accounts")
    suspend fun createPayoutAccount(@Body request: CreatePayoutAccountRequest): PayoutAccount

    /**
     * Reuses the create request type; only the id in the path marks which account is replaced.
     */
    @PUT("api/wallet/payout-accounts/{id}")
    suspend fun updatePayoutAccount(@Path("id") id: Long, @Body request: CreatePayoutAccountRequest): PayoutAccount

    /**
     * The reply is read as a map of booleans rather than a model class.
     */
    @DELETE("api/wallet/payout-accounts/{id}")
    suspend fun deletePayoutAccount(@Path("id") id: Long): Map<String, Boolean>

    @POST("api/wallet/withdrawals")
    suspend fun createWithdrawal(@Body request: CreateWithdrawalRequest): WithdrawalRequest

    @GET("api/wallet/payment-password")
    suspend fun getPaymentPasswordStatus(): PaymentPasswordStatus

    @PUT("api/wallet/payment-password")
    suspend fun updatePaymentPassword(@Body request: SetPaymentPasswordRequest): PaymentPasswordStatus

    @GET("api/gifs")
    suspend fun getGifs(): List<GifFavorite>

    @POST("api/gifs")
    suspend fun createGif(@Body request: SaveGifFavoriteRequest): GifFavorite

    /**
     * id is not marked encoded, so Retrofit percent-encodes it.
     */
    @DELETE("api/gifs/{id}")
    suspend fun deleteGif(@Path("id") id: String)

    @GET("api/identity")
    suspend fun getIdentity(): IdentityStatus

    @POST("api/identity")
    suspend fun updateIdentity(@Body request: SubmitIdentityRequest): IdentityStatus

    @POST("api/rooms/{roomId}/red-packets")
    suspend fun sendRedPacket(
        @Path(encoded = true, value = "roomId") roomId: String,
        @Body request: CreateRedPacketRequest
    ): CreateRedPacketResponse

    @GET("api/points")
    suspend fun getPoints(): PointsSummary

    /**
     * Posts with no body and returns the same PointsSummary as getPoints.
     */
    @POST("api/points/checkin")
    suspend fun checkIn(): PointsSummary

    @GET("api/points/products")
    suspend fun getPointsProducts(): List<PointsProduct>

    @GET("api/points/orders")
    suspend fun getPointsOrders(): List<PointsOrder>

    /**
     * Shares its path with getPointsOrders; POST creates and GET lists.
     */
    @POST("api/points/orders")
    suspend fun createPointsOrder(@Body request: PointsOrderRequest): PointsOrder
}
