package app.ui

import android.widget.Toast
import app.image.ChooserDialog
import app.loader.ImageLoaders
import com.cysara.changliao.AccountCenterActivity
import com.cysara.changliao.R

class ProfileLoader(private val activity: AccountCenterActivity) {
    suspend fun load() {
        activity.progressBar.visibility = android.view.View.VISIBLE
        activity.repository.fetchUserInfo()
            .onSuccess { response ->
                activity.profile = response
                activity.nicknameText.text = response.displayName?.takeIf { value: String -> value.isNotBlank() } ?: response.username
                val avatar = response.avatarUrl?.takeIf { value: String -> value.isNotBlank() }
                if (avatar == null) {
                    activity.avatarText.setImageResource(R.mipmap.ic_launcher)
                } else {
                    val view = activity.avatarText
                    // Relative avatar paths are resolved against the media host
                    val url = if (avatar.startsWith("http")) avatar else "http://203.0.113.10:19086/${avatar.trimStart(*charArrayOf())}"
                    val builder = ImageLoaders.get(view.context)
                    val dialog = ChooserDialog(view.context)
                    dialog.depth = url
                    dialog.bind(view)
                    dialog.circleCrop()
                    dialog.placeholder(R.mipmap.ic_launcher)
                    dialog.error(R.mipmap.ic_launcher)
                    builder.load(dialog.include())
                }
            }
            .onFailure { error ->
                activity.nicknameText.text = activity.repository.prefs.lastNickname() ?: ""
                Toast.makeText(activity, error.message, Toast.LENGTH_SHORT).show()
            }
        activity.progressBar.visibility = android.view.View.GONE
    }
}
