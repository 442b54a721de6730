/*
 * Handles taps on the profile screen's controls by a fixed action code: closing the screen, a
 * popup of profile actions, opening a chat, adding members through a chooser dialog, group
 * management, and media lists by type. The listener keeps no state of its own. The add-member
 * dialog is stored on the activity, so a second tap can tell whether one is already showing.
 */
package app.ui

import android.content.Intent
import android.view.View
import android.widget.PopupMenu
import android.widget.Button
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cysara.changliao.GroupManageActivity
import com.cysara.changliao.ProfileActivity
import com.cysara.changliao.R
import com.cysara.changliao.ChatActivity
import app.chat.DispatchingFunction

/**
 * 联系人底部功能菜单的点击监听。
 */
class ProfileMenuClickListener(
    private val activity: ProfileActivity,
    private val action: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Any code not listed, including values above 7, falls through to the audio media list.
        when (action) {
            BACK -> activity.finish()
            MORE -> {
                val menu = PopupMenu(activity, view)
                val group = activity.groupInfo
                // The group ID and QR entry is offered only when group info is loaded and the room
                // is not a direct chat.
                if (group != null && !group.direct) {
                    menu.menu.add("群 ID / 群二维码")
                }
                menu.menu.add("编辑联系人")
                menu.menu.add("添加到主屏幕")
                menu.menu.add("保存到相册")
                menu.setOnMenuItemClickListener(ProfileMenuListener(activity))
                menu.show()
            }
            CHAT -> activity.startActivity(ChatActivity.getCallingIntent(activity, activity.roomId, activity.profileName.text.toString(), 0, null))
            // Skips when a stored dialog is already showing; a dismissed or never-created dialog
            // lets a new one be built and stored.
            ADD_MEMBER -> if (activity.addMemberDialog?.dialog?.isShowing != true) {
                val dialog = ChooserDialog(activity, activity.repository, activity.roomId, DispatchingFunction(10, activity))
                val memberList = dialog.contentView.findViewById<RecyclerView>(R.id.startConversationMembersRecycler)
                memberList.layoutManager = LinearLayoutManager(activity)
                memberList.adapter = dialog.memberAdapter
                dialog.searchInput.addTextChangedListener(TextWatchers(2, dialog))
                // Indexes 2, 1 and 0 select refresh, confirm and cancel handling.
                dialog.contentView.findViewById<Button>(R.id.startConversationRefresh).setOnClickListener(
                    DialogButtonListener(dialog, 2)
                )
                dialog.confirmButton.setOnClickListener(DialogButtonListener(dialog, 1))
                dialog.cancelButton.setOnClickListener(DialogButtonListener(dialog, 0))
                dialog.dialog.setOnDismissListener(ReleaseOnDismiss(0, dialog))
                dialog.dialog.show()
                val metrics = activity.resources.displayMetrics
                // Size is set after show() to 94% of screen width and 75% of height, so a
                // 1080×2400 screen gives 1015×1800 pixels.
                dialog.dialog.window?.setLayout((metrics.widthPixels * 0.94f).toInt(), (metrics.heightPixels * 0.75f).toInt())
                dialog.loadMembers()
                activity.addMemberDialog = dialog
            }
            MANAGE_GROUP -> {
                val group = activity.groupInfo
                // Only the owner of a non-direct group reaches the management screen; for anyone
                // else the tap does nothing.
                if (group != null && !group.direct && group.currentUserRole == "OWNER") {
                    activity.startActivity(Intent(activity, GroupManageActivity::class.java).putExtra("roomId", activity.roomId))
                }
            }
            MEDIA_IMAGES -> activity.openMediaList("images", "图片")
            MEDIA_VIDEOS -> activity.openMediaList("videos", "视频")
            MEDIA_FILES -> activity.openMediaList("files", "文件")
            else -> activity.openMediaList("audio", "语音消息")
        }
    }

    /**
     * These values are private, so code that builds this listener passes the action as a plain
     * integer matching them.
     */
    companion object {
        private const val BACK = 0
        private const val MORE = 1
        private const val CHAT = 2
        private const val ADD_MEMBER = 3
        private const val MANAGE_GROUP = 4
        private const val MEDIA_IMAGES = 5
        private const val MEDIA_VIDEOS = 6
        private const val MEDIA_FILES = 7
        // 联系人页底部菜单动作。
    }
}
