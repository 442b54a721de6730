/*
 * Handles dialog button and list clicks by switching on an integer action code to one of nine
 * behaviours. The untyped target and extra are cast differently in each branch, so the pair given
 * at construction must match the code, or a ClassCastException is thrown at click time. Most
 * branches launch a coroutine in the owning screen's lifecycle scope and hand the work to a task
 * object. Branches 2 and 6 change activity state directly instead. Any code outside 0 to 8 falls
 * through to conversation deletion.
 */
package app.ui

import android.content.DialogInterface
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import app.chat.ui.ConversationListFragment
import app.chat.ui.DeleteSessionTask
import app.model.AlbumImage
import app.model.ConversationItem
import app.model.GifFavorite
import app.model.PayoutAccount
import app.model.RoomProfileMember
import app.model.RoomSummary
import com.cysara.changliao.AccountCenterActivity
import com.cysara.changliao.ChatActivity
import com.cysara.changliao.ForwardPickerActivity
import com.cysara.changliao.PayoutAccountsActivity
import com.cysara.changliao.ProfileActivity
import com.cysara.changliao.RedPacketActivity
import com.cysara.changliao.UserDetailActivity
import kotlinx.coroutines.launch

/**
 * The roles of target and extra change from branch to branch: target is an EditText in 0 and 5 but
 * an activity in 1, 2, 4, 6 and 8.
 */
class ActionClickListener3(val action: Int, val target: Any, val extra: Any) : DialogInterface.OnClickListener {

    /**
     * Fixes action 7, whose branch reads the EditText from target and the activity from extra.
     */
    constructor(activity: UserDetailActivity, remarkInput: EditText) : this(7, remarkInput, activity)

    /**
     * which is the clicked button or item index; branches 6 and 8 use it directly, while branch 2
     * reads the dialog's checked position instead.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (action) {
            0 -> {
                val activity = extra as AccountCenterActivity
                // Trimming means input such as "   " becomes empty and is rejected before any
                // coroutine starts.
                val nickname = (target as EditText).text.toString().trim()
                if (nickname.isEmpty()) {
                    Toast.makeText(activity, "昵称不能为空", Toast.LENGTH_SHORT).show()
                    return
                }
                // A missing profile or avatar falls back to an empty string, so updateNickname
                // never receives null.
                val avatarUrl = activity.userProfile?.avatarUrl.orEmpty()
                activity.lifecycleScope.launch {
                    updateNickname(activity, nickname, avatarUrl)
                }
            }
            1 -> {
                val activity = target as ChatActivity
                val favorite = extra as GifFavorite
                activity.lifecycleScope.launch {
                    GifFavoriteTask(activity, favorite).run()
                }
            }
            2 -> {
                // This shadows the which parameter and needs the dialog to be an AlertDialog with
                // a single-choice list.
                val which = (dialog as AlertDialog).listView.checkedItemPosition
                // Position 1 forwards every media item as its own message
                val receiveSeparately = which == 1
                val activity = target as ForwardPickerActivity
                val images = extra as ArrayList<AlbumImage>
                
                // For three images at position 1 this yields three copies, each with its own media
                // fields and images set to null; otherwise it yields one message carrying all
                // three, with mediaUrl taken from the first.
                activity.messages = if (receiveSeparately) {
                    images.map { image ->
                        activity.message.copy(
                            body = image.fileName ?: "媒体",
                            msgtype = if (image.mimeType?.startsWith("video/") == true) "m.video" else "m.image",
                            mediaUrl = image.mediaUrl,
                            fileName = image.fileName,
                            mimeType = image.mimeType,
                            fileSize = image.fileSize,
                            images = null
                        )
                    }
                } else {
                    // An empty image list leaves mediaUrl null here.
                    listOf(
                        activity.message.copy(
                            mediaUrl = images.firstOrNull()?.mediaUrl,
                            images = images
                        )
                    )
                }
                // Runs only after messages has been replaced.
                activity.loadTargetRooms()
            }
            3 -> {
                val panel = target as GroupManagePanel
                // The pending flag is set and the list redrawn before the transfer coroutine
                // starts; this branch never clears the flag.
                panel.muteAllPending = true
                panel.adapter.notifyDataSetChanged()
                val member = extra as RoomProfileMember
                panel.activity.lifecycleScope.launch {
                    TransferOwnerAction(panel, member).run()
                }
            }
            4 -> {
                val activity = target as PayoutAccountsActivity
                val account = extra as PayoutAccount
                activity.lifecycleScope.launch {
                    PayoutAccountDeleter(activity, account).invoke(this)
                }
            }
            5 -> {
                val remark = (target as EditText).text.toString().trim()
                val activity = extra as ProfileActivity
                val currentUsername = activity.repository.prefs.username
                // Without a known id, take the first member that is not the current user
                val targetUserId = activity.peerUserId ?: activity.groupInfo?.members?.find { it.username != currentUsername }?.mentionToken?.toLongOrNull()
                
                // Both conditions are needed, so a group chat always shows the toast even when
                // peerUserId is known.
                if (activity.groupInfo?.direct == true && targetUserId != null) {
                    activity.lifecycleScope.launch {
                        activity.saveRemark(targetUserId, remark)
                    }
                } else {
                    Toast.makeText(activity, "暂时无法识别联系人，请稍后重试", Toast.LENGTH_SHORT).show()
                }
            }
            6 -> {
                val members = extra as ArrayList<RoomProfileMember>
                // which indexes members directly, so the list order must match the dialog items;
                // an index past the end throws.
                val selectedMember = members[which]
                (target as RedPacketActivity).selectedMemberUserId = selectedMember.userId ?: 0L
                // A null or blank displayName such as "  " falls back to username.
                val finalName = when {
                    !selectedMember.displayName.isNullOrBlank() -> selectedMember.displayName
                    else -> selectedMember.username
                }
                target.selectedRecipient = finalName
                // Runs after both the id and the name are set.
                target.refreshModeViews()
            }
            7 -> {
                val activity = extra as UserDetailActivity
                val remarkInput = target as EditText
                activity.lifecycleScope.launch {
                    SaveRemarkAction(activity, remarkInput).invoke()
                }
            }
            8 -> {
                val activity = target as UserDetailActivity
                // The list is cast to List<RoomSummary> unchecked, and which is passed through
                // unchanged.
                val selectedRooms = extra as List<*>
                activity.lifecycleScope.launch {
                    ShareBusinessCard(activity, selectedRooms as List<RoomSummary>, which).run()
                }
            }
            else -> {
                val fragment = target as ConversationListFragment
                val item = extra as ConversationItem
                // The view lifecycle scope cancels the deletion when the fragment's view is
                // destroyed.
                fragment.viewLifecycleOwner.lifecycleScope.launch {
                    DeleteSessionTask(fragment, item).invoke(this)
                }
            }
        }
    }
}
