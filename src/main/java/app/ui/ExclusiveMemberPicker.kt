/*
 * Lets the red-packet screen choose one room member. It loads the room profile, drops members with
 * no user id as well as the current user, and lists the rest in a dialog whose selection goes to
 * ActionClickListener3 with code 6. A failed load or an empty list shows a toast instead.
 */
package app.ui

import com.cysara.changliao.RedPacketActivity
import app.chat2.SessionPreferences
import androidx.appcompat.app.AlertDialog

suspend fun RedPacketActivity.pickExclusiveMember(roomId: String) {
    repository.getRoomProfile(roomId, false)
        .onSuccess { profile ->
            val meId = SessionPreferences(this).userId
            val members = profile.members.filter { it.userId != null && it.userId != meId }
            if (members.isEmpty()) {
                showToast("没有可选成员")
                // onSuccess is inline, so this return leaves pickExclusiveMember itself.
                return
            }
            // A blank display name falls back to the username.
            val names = members.map { it.displayName?.ifBlank { null } ?: it.username }
            val builder = AlertDialog.Builder(this).setTitle("选择专属成员")
            builder.setItems(names.toTypedArray(), ActionClickListener3(6, this, ArrayList(members)))
            builder.show()
        }
        .onFailure { showToast(it.message) }
}
