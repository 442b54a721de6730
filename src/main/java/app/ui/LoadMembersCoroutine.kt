package app.ui

import android.view.View
import kotlinx.coroutines.CoroutineScope

/**
 * Loads the next page of the panel's member list (offset pageOffset, filtered by the search
 * query) and appends it; a reset has already emptied the list.
 */
class LoadMembersCoroutine(private val panel: GroupManagePanel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val offset = panel.pageOffset
        val result = panel.repository.fetchRoomMembers(panel.roomId, offset, PAGE_SIZE, panel.query.trim().ifBlank { null })
        panel.loading = false
        result.onSuccess { page ->
            panel.memberList.addAll(page.members)
            panel.pageOffset = offset + page.members.size
            panel.hasMore = page.hasMore
            panel.endReached = !page.hasMore
            panel.adapter.reload()
            panel.countText.text = if (panel.memberList.isEmpty()) "没有找到群成员" else "共 ${maxOf(page.total, panel.memberList.size.toLong())} 位成员"
        }.onFailure { error ->
            panel.countText.text = error.message ?: "群成员加载失败"
        }
        // The button stays for a retry after a failure; it goes once the last page is in.
        panel.loadMoreButton.text = "加载更多"
        panel.loadMoreButton.isEnabled = result.isFailure || panel.hasMore
        panel.loadMoreButton.visibility = if (panel.endReached) View.GONE else View.VISIBLE
    }

    companion object {
        const val PAGE_SIZE = 50
    }
}
