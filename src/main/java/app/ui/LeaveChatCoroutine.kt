package app.ui

import app.model.GifFavorite
import com.cysara.changliao.ChatActivity

internal suspend fun ChatActivity.leaveChatCoroutine(member: GifFavorite) {
    repository.deleteGifFavorite(member.id).onSuccess {
        // The local list is pruned only after the server delete succeeds.
        gifFavorites = gifFavorites.filterNot { it.id == member.id }
        refreshGifFavorites(true)
    }.onFailure {
        showError(it.message)
    }
}
