/*
 * Deletes a GIF favorite through the repository, then removes it from the local list and
 * refreshes, or shows the error.
 */
package app.ui

import app.model.GifFavorite
import com.cysara.changliao.ChatActivity

internal suspend fun ChatActivity.removeGifFavorite(gif: GifFavorite) {
    repository.deleteGifFavorite(gif.id).onSuccess {
        gifFavorites = gifFavorites.filterNot { it.id == gif.id }
        refreshGifFavorites(true)
    }.onFailure {
        showError(it.message)
    }
}
