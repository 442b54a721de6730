package app.chat2

import android.content.Context
import android.provider.Settings
import app.model.LoginResponse
import app.model.RegisterRequest
import java.util.UUID

internal class RegisterDevice(private val inviteCode: String, private val service: ChatRepository, private val username: String, private val password: String, private val registrationMode: String) {
  suspend operator fun invoke(): LoginResponse {
    // An invite code that is empty or only whitespace becomes null, never an empty string.
    val cleanInviteCode = inviteCode.trim().takeIf { it.isNotEmpty() }
    val api = service.scope
    val context = service.appContext
    // Reuses the stored id, else ANDROID_ID, else a random UUID, and stores a newly chosen one.
    val deviceId = context.applicationContext.getSharedPreferences("im_device", Context.MODE_PRIVATE)
      .let { prefs -> prefs.getString("device_id", null)?.takeIf { it.isNotBlank() } ?: (runCatching { Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) }.getOrNull()?.takeIf { it.isNotBlank() && it != "9774d56d682e549c" } ?: UUID.randomUUID().toString()).also { prefs.edit().putString("device_id", it).apply() } }
    // Only after register succeeds are the session saved, the needs_nickname flag set, and
    // realtime connected, in that order. If register throws, none of these run.
    return api.register(RegisterRequest(username, password, cleanInviteCode, registrationMode, deviceId = deviceId)).also {
      service.saveSession(it)
      context.getSharedPreferences("auth_flow", Context.MODE_PRIVATE).edit().putBoolean("needs_nickname", true).apply()
      service.connectRealtime()
    }
  }
}
