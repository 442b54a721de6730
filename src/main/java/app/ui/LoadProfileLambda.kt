/*
 * Loads the profile for activity.roomId and fills the profile screen from it: title, status line,
 * rows shown by room kind and role, media counts, the peer id of a direct chat, and the avatar.
 * The result is stored on activity.groupInfo before any view is touched. A failed load only shows
 * a toast with the error message.
 */
package app.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import coil.Coil
import coil.request.ImageRequest
import com.cysara.changliao.ProfileActivity
import com.cysara.changliao.R
import app.callbacks.StringConcat

internal class LoadProfileLambda(
    private val activity: ProfileActivity,
) {
    suspend fun run() {
        activity.repository.getRoomProfile(activity.roomId, true).onSuccess { groupInfo ->
            activity.groupInfo = groupInfo
            val title = groupInfo.title
            // A null or blank title falls back to the fixed profile label.
            activity.setProfileName(if (title.isNullOrBlank()) "聊天资料" else title)

            val isDirect = groupInfo.direct
            val hasCancelledMember = isDirect &&
                groupInfo.members.any { it.accountCancelled }
            // A direct room with any cancelled member shows the cancelled text, and any other
            // direct room shows the fixed online text. Group rooms use formatMemberInfo instead.
            val memberSummary = when {
                isDirect && hasCancelledMember -> "账号已销号"
                isDirect -> "近期在线"
                else -> ProfileActivity.Companion.formatMemberInfo(groupInfo)
            }

            activity.profileStatus.text = memberSummary

            // Invite needs a group room and the OWNER or ADMIN role. The admin row needs OWNER, so
            // an ADMIN sees invite but not the admin row.
            val canInvite = !isDirect &&
                (groupInfo.currentUserRole == "OWNER" || groupInfo.currentUserRole == "ADMIN")
            activity.inviteRow.visibility = if (canInvite) View.VISIBLE else View.GONE
            activity.adminRow.visibility = if (isDirect || groupInfo.currentUserRole != "OWNER") View.GONE else View.VISIBLE

            // The nickname and disband rows depend only on the room kind, never on the role.
            val groupVisibility = if (isDirect) View.GONE else View.VISIBLE
            activity.findViewById<View>(R.id.changeNicknameRow).visibility = groupVisibility
            activity.findViewById<View>(R.id.disbandRow).visibility = groupVisibility

            // Counts are written only when mediaSummary is present. Otherwise the views keep
            // whatever text they already had.
            groupInfo.mediaSummary?.let { summary ->
                activity.findViewById<TextView>(R.id.tvImageCount).text = "${summary.images} \u5f20\u56fe\u7247"
                activity.findViewById<TextView>(R.id.tvVideoCount).text = "${summary.videos} \u4e2a\u89c6\u9891"
                activity.findViewById<TextView>(R.id.tvFileCount).text = "${summary.files} \u4e2a\u6587\u4ef6"
                activity.findViewById<TextView>(R.id.tvAudioCount).text = "${summary.audio} \u6761\u8bed\u97f3\u6d88\u606f"
            }

            if (isDirect) {
                // If the current id is missing or not numeric, it becomes null, so the first
                // member with any non-null userId is taken as the peer.
                val currentUserId = activity.repository.currentUserId()?.toLongOrNull()
                activity.peerUserId = groupInfo.members.firstOrNull { member ->
                    val memberId = member.userId
                    memberId != null && memberId != currentUserId
                }?.userId
            }

            // A blank URL counts as no avatar and hides the image view.
            val avatarUrl = groupInfo.avatarUrl?.takeIf { it.isNotBlank() }
            val avatarView = activity.findViewById<ImageView>(R.id.groupInfoAvatar)
            avatarView.visibility = if (avatarUrl == null) View.GONE else View.VISIBLE

            if (avatarUrl != null) {
                // Anything not starting with "http", https included, is treated as a relative
                // path. For example, "/a.png" becomes baseUrl followed by "a.png".
                val imageUrl = if (!avatarUrl.startsWith("http")) {
                    StringConcat.concat(app.api.ApiUrls.baseUrl, avatarUrl.trimStart('/'))
                } else {
                    avatarUrl
                }
                val loader = Coil.imageLoader(avatarView.context)
                val request = ImageRequest.Builder(avatarView.context)
                request.data(imageUrl)
                request.target(avatarView)
                loader.enqueue(request.build())
            }
        }.onFailure { error ->
            Toast.makeText(activity, error.message, Toast.LENGTH_SHORT).show()
        }
    }
}
