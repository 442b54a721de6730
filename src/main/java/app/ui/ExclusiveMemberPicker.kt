package app.ui

import com.cysara.changliao.RedPacketActivity
import app.chat2.SessionPreferences

suspend fun RedPacketActivity.pickExclusiveMember(searchKey: String) {
    repository.getRoomProfile(searchKey, false)
        .onSuccess { r ->
            val meId = SessionPreferences(this).getUserId()
            val members = r.members.filter { it.userId != null && it.userId != meId }
            if (members.isEmpty()) {
                showToast("没有可选成员")
                return
            }
            val names = members.map { it.displayName?.ifBlank { null } ?: it.username }
            val builder = h.g_2(this).setTitle("选择专属成员")
            builder.a(names.toTypedArray(), DialogItemAction(6, this, members))
            builder.d()
        }
        .onFailure { showToast(it.message) }
}
