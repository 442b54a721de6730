/*
 * Loads the user profile from the fragment's repository and fills the title, the account info and
 * the avatar. On failure it falls back to the username saved in prefs and the current user id,
 * then toasts the error message. Both branches test the same Result, so exactly one of them runs.
 * The view writes after the suspend call assume the coroutine resumes on the main thread.
 */
package app.chat.ui

import android.widget.ImageView
import android.widget.Toast
import app.api.ApiUrls
import coil.load
import com.cysara.changliao.R

internal class LoadProfileAction(private val fragment: AccountFragment) {
    suspend fun run() {
        val result = fragment.repository.loadUserInfo()
        if (result.isSuccess) {
            val profile = result.getOrThrow()
            val displayName = profile.displayName
            // A null or blank display name falls back to the username.
            fragment.titleText.text =
                if (displayName != null && !displayName.isBlank()) displayName else profile.username
            val username = profile.username
            val publicUserId = profile.publicUserId
            // The public id is preferred, otherwise the numeric id's string form; a missing user
            // code or invite code becomes an empty string.
            val id: String = if (publicUserId != null) publicUserId else profile.id.toString()
            val userCode = profile.userCode
            val code: String = if (userCode != null) userCode else ""
            val inviteCode = profile.personalInviteCode
            val personalInviteCode: String = if (inviteCode != null) inviteCode else ""
            AccountFragment.updateAccountInfo(fragment, username, id, code, personalInviteCode)
            val rawAvatarUrl = profile.avatarUrl
            // A blank avatar URL is treated as absent, so the default icon branch runs.
            val avatarUrl: String? = if (rawAvatarUrl == null || rawAvatarUrl.isBlank()) null else rawAvatarUrl
            if (avatarUrl != null) {
                // A real photo is cropped edge to edge, so any padding left by the default-icon
                // branch is removed.
                fragment.avatarImage.setScaleType(ImageView.ScaleType.CENTER_CROP)
                fragment.avatarImage.setPadding(0, 0, 0, 0)
                // A relative path is joined to the base URL with exactly one slash between them,
                // whatever slashes either side carries. Any value starting with "http", https
                // included, is used as is.
                val url: String = if (!avatarUrl.startsWith("http")) ApiUrls.baseUrl.trimEnd('/') + "/" +
                    avatarUrl.trimStart('/')
                else avatarUrl
                fragment.avatarImage.load(url) {
                    crossfade(true)
                    placeholder(R.drawable.ic_default_avatar)
                    error(R.drawable.ic_default_avatar)
                }
            } else {
                fragment.avatarImage.setImageResource(R.drawable.ic_default_avatar)
                // This is 12dp converted to pixels; at density 2.0 it gives 24px on each side, and
                // the icon is fit-centred inside that.
                val padding: Int = (12 * fragment.resources.displayMetrics.density).toInt()
                fragment.avatarImage.setPadding(padding, padding, padding, padding)
                fragment.avatarImage.setScaleType(ImageView.ScaleType.FIT_CENTER)
            }
        }
        // exceptionOrNull is non-null exactly when isSuccess was false.
        val e: Throwable? = result.exceptionOrNull()
        if (e != null) {
            // A null saved username shows as "-" in the title but is passed to updateAccountInfo
            // as an empty string.
            fragment.titleText.text = fragment.repository.prefs.username ?: "-"
            val savedUsername: String = fragment.repository.prefs.username ?: ""
            var currentUserId: String? = fragment.repository.currentUserId()
            if (currentUserId == null) {
                currentUserId = ""
            }
            AccountFragment.updateAccountInfo(fragment, savedUsername, currentUserId, "", "")
            Toast.makeText(fragment.requireActivity(), e.message, Toast.LENGTH_SHORT).show()
        }
    }
}
