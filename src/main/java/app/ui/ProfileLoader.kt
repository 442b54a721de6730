/*
 * Loads the signed-in user into the account screen. It shows the progress bar, fetches the user,
 * stores the response in activity.profile and fills in the nickname and avatar. On failure it
 * shows the stored username and a toast instead. The bar is hidden after either outcome, once the
 * fetch has returned.
 */
package app.ui

import android.view.View
import android.widget.Toast
import app.api.ApiUrls
import coil.Coil
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation
import com.cysara.changliao.AccountCenterActivity
import com.cysara.changliao.R

class ProfileLoader(private val activity: AccountCenterActivity) {
    suspend fun load() {
        activity.progressBar.visibility = View.VISIBLE
        activity.repository.fetchCurrentUser()
            .onSuccess { response ->
                activity.profile = response
                // A null or blank display name falls back to the username.
                activity.nicknameText.text = response.displayName?.takeIf { value: String -> value.isNotBlank() } ?: response.username
                val avatar = response.avatarUrl?.takeIf { value: String -> value.isNotBlank() }
                if (avatar == null) {
                    activity.avatarImage.setImageResource(R.mipmap.ic_launcher)
                } else {
                    val view = activity.avatarImage
                    // Relative avatar paths are resolved against the media host
                    val url = if (avatar.startsWith("http")) avatar else "${ApiUrls.baseUrl.trimEnd('/')}/${avatar.trimStart('/')}"
                    val imageLoader = Coil.imageLoader(view.context)
                    val request = ImageRequest.Builder(view.context)
                        .data(url)
                        .target(view)
                        .transformations(CircleCropTransformation())
                        .placeholder(R.mipmap.ic_launcher)
                        .error(R.mipmap.ic_launcher)
                    // Loading is asynchronous, so the image can appear after the progress bar has
                    // been hidden.
                    imageLoader.enqueue(request.build())
                }
            }
            .onFailure { error ->
                activity.nicknameText.text = activity.repository.prefs.username ?: ""
                Toast.makeText(activity, error.message, Toast.LENGTH_SHORT).show()
            }
        activity.progressBar.visibility = View.GONE
    }
}
