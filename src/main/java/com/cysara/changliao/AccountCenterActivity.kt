/*
 * onCreate binds the views, gives each of the four rows its own AccountCenterClickListener and
 * starts ProfileLoader. A picked image comes back through imagePicker into uploadAvatar.
 * uploadAvatar uploads the prepared file, saves the new URL with the current name through
 * updateProfile, sets RESULT_OK and loads the profile again. The profile setter keeps currentUser
 * and userProfile equal.
 */
package com.cysara.changliao

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.chat2.ChatRepository
import app.media3.prepareMedia
import app.model.UserInfo
import app.ui.AccountCenterClickListener
import app.ui.ProfileLoader
import insets.ToolbarInsets
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Account centre, opened for a result from the account tab: the avatar (tap to pick and upload a
 * new one), the nickname (tap to edit) and log out. RESULT_OK tells the tab to reload.
 * AccountCenterClickListener codes: 0 back, 1 avatar, 2 nickname, 3 log out.
 */
class AccountCenterActivity : AppCompatActivity() {
    lateinit var repository: ChatRepository
    lateinit var progressBar: View
    lateinit var nicknameText: TextView
    lateinit var avatarImage: ImageView
    @JvmField var currentUser: UserInfo? = null
    @JvmField var userProfile: UserInfo? = null
    /**
     * Writes both backing fields at once, so code reading either one sees the same account.
     */
    var profile: UserInfo?
        get() = currentUser
        set(value) {
            currentUser = value
            userProfile = value
        }

    /**
     * Registered while the activity is being constructed, because registerForActivityResult must
     * be called before the activity starts. A cancelled pick returns null and does nothing.
     */
    @JvmField
    val imagePicker: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) uploadAvatar(uri) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_center)
        repository = ChatRepository(this)
        progressBar = findViewById(R.id.accountCenterProgress)
        nicknameText = findViewById(R.id.accountCenterNickname)
        avatarImage = findViewById(R.id.accountCenterAvatar)
        ToolbarInsets.applyInsets(this, findViewById<View>(R.id.accountCenterHeader), findViewById(R.id.accountCenterContent))
        findViewById<View>(R.id.accountCenterBack).setOnClickListener(AccountCenterClickListener(this, 0))
        findViewById<View>(R.id.accountCenterAvatarRow).setOnClickListener(AccountCenterClickListener(this, 1))
        findViewById<View>(R.id.accountCenterNicknameRow).setOnClickListener(AccountCenterClickListener(this, 2))
        findViewById<View>(R.id.accountCenterLogout).setOnClickListener(AccountCenterClickListener(this, 3))
        lifecycleScope.launch { ProfileLoader(this@AccountCenterActivity).load() }
    }

    /** After a saved change: the result is already set, so just close. */
    fun finishAfterSave() {
        finish()
    }

    /**
     * The spinner is hidden after the whole runCatching block. It therefore clears after a failure
     * in preparing, uploading or saving as well as after success.
     */
    private fun uploadAvatar(uri: Uri) {
        lifecycleScope.launch {
            progressBar.visibility = View.VISIBLE
            val result = runCatching {
                val file = prepareMedia("m.image", this@AccountCenterActivity, uri)
                val part = MultipartBody.Part.createFormData("file", file.name, file.asRequestBody("image/*".toMediaTypeOrNull()))
                val url = repository.uploadMedia(part).getOrThrow().url
                val user = currentUser
                // The name sent with the new avatar keeps the current one: a non-blank display
                // name, else the username, else the stored username, else empty. For example,
                // displayName "  " with username "u1" sends "u1".
                val name = user?.displayName?.takeIf { it.isNotBlank() } ?: user?.username ?: repository.prefs.username ?: ""
                repository.updateProfile(name, url).getOrThrow()
            }
            progressBar.visibility = View.GONE
            result.onSuccess {
                Toast.makeText(this@AccountCenterActivity, "头像已更新", Toast.LENGTH_SHORT).show()
                // Set before the reload, so the account tab reloads even if the user leaves at
                // once.
                setResult(RESULT_OK)
                ProfileLoader(this@AccountCenterActivity).load()
            }.onFailure {
                Toast.makeText(this@AccountCenterActivity, it.message ?: "头像上传失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    companion object {
        const val DEFAULT_FLAGS = 0
    }
}
