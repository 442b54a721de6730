package app.chat2

import android.content.Context
import app.api.ApiClient
import app.api.ApiService
import app.model.LoginResponse
import app.model.UpdateProfileRequest
import app.model.UserInfo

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

    fun clearSession() {
        prefs.clear()
    }

    suspend fun register(username: String, password: String, inviteCode: String?, registrationMode: String): Result<LoginResponse> =
        executeWithAuthCheck { RegisterDevice(inviteCode.orEmpty(), this, username, password, registrationMode)() }

    suspend fun login(username: String, password: String, googleCode: String?): Result<LoginResponse> =
        executeWithAuthCheck { RoomCreateLambda(this, username, password, googleCode)() }

    suspend fun fetchProfile(): Result<UserInfo> = executeWithAuthCheck { FetchLambda(this)() as UserInfo }

    suspend fun updateProfile(displayName: String, avatarUrl: String): Result<UserInfo> =
        executeWithAuthCheck { api.updateProfile(UpdateProfileRequest(displayName, avatarUrl)) }

    /**
     * Called once an account is signed in. No key material is kept per account: a call makes its
     * own key pair (IncomingCallActivity.keyPair), so there is nothing to prepare here yet.
     */
    fun initCrypto() {}

    /** The realtime stream of the signed-in account (api/events/stream). */
    fun connectRealtime() {}

    companion object {
        /** The text shown for a server error: its message, else its code. */
        fun formatErrorMessage(code: String?, message: String?): String? =
            message?.takeIf { it.isNotBlank() } ?: code?.takeIf { it.isNotBlank() }
    }
}
