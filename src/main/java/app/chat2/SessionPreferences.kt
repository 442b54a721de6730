/*
 * Keeps a login session (token, names, numeric id) and a chat provider configuration in one
 * private SharedPreferences file. Getters read the file on every access, so they see the latest
 * write. The two setters write in the background with apply, while clear commits at once and also
 * wipes the provider settings, leaving their getters on defaults.
 */
package app.chat2

import android.content.Context
import android.content.SharedPreferences

class SessionPreferences(
    context: Context,
) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Returns null until saveSession has run, and again after clear.
     */
    val token: String?
        get() = preferences.getString(TOKEN_KEY, null)

    val username: String?
        get() = preferences.getString(USERNAME_KEY, null)

    val matrixUserId: String?
        get() = preferences.getString(MATRIX_USER_ID_KEY, null)

    /** Null when no user id has been stored. */
    val userId: Long?
        get() = preferences.getLong(USER_ID_KEY, Long.MIN_VALUE).takeIf { it != Long.MIN_VALUE }

    /**
     * Yields SYNAPSE when the key is absent, and the elvis also covers a null from getString.
     */
    val communicationProvider: String
        get() = preferences.getString(PROVIDER_KEY, "SYNAPSE") ?: "SYNAPSE"

    val realtimePath: String
        get() = preferences.getString(REALTIME_PATH_KEY, "api/events/stream") ?: "api/events/stream"

    fun setProviderConfig(provider: String, realtimePath: String) {
        // Leading slashes are stripped, so "/api/x" is stored as "api/x", like the slash-free
        // default.
        preferences.edit()
            .putString(PROVIDER_KEY, provider)
            .putString(REALTIME_PATH_KEY, realtimePath.trimStart('/'))
            .apply()
    }

    /** Removes all stored session fields synchronously. */
    fun clear() {
        preferences.edit()
            .clear()
            .commit()
    }

    fun saveSession(token: String, username: String, matrixUserId: String, userId: Long) {
        // All four fields go in one batch, and reads in this process see them even before apply
        // reaches disk.
        preferences.edit()
            .putString(TOKEN_KEY, token)
            .putString(USERNAME_KEY, username)
            .putString(MATRIX_USER_ID_KEY, matrixUserId)
            .putLong(USER_ID_KEY, userId)
            .apply()
    }

    companion object {
        private const val PREFS_NAME = "im_session"
        private const val TOKEN_KEY = "token"
        private const val USERNAME_KEY = "username"
        private const val MATRIX_USER_ID_KEY = "matrix_user_id"
        private const val USER_ID_KEY = "user_id"
        private const val PROVIDER_KEY = "communication_provider"
        private const val REALTIME_PATH_KEY = "realtime_path"
    }
}
