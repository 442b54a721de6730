/*
 * Handles the profile popup menu by matching clicked item titles and acting on the owning
 * ProfileActivity: saving the avatar in a lifecycle-bound coroutine, opening the group QR screen,
 * pinning a chat shortcut, or showing a rename dialog. Values such as the displayed name are read
 * from the activity at click time.
 */
package app.ui

import android.app.AlertDialog
import android.content.Intent
import android.view.MenuItem
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.Toast
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.lifecycleScope
import com.cysara.changliao.ChatActivity
import com.cysara.changliao.MyQrActivity
import com.cysara.changliao.ProfileActivity
import com.cysara.changliao.R
import kotlinx.coroutines.launch

class ProfileMenuListener(private val activity: ProfileActivity) : PopupMenu.OnMenuItemClickListener {
    /**
     * Titles are matched as literal text; unmatched items still return true, consuming the click.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean = when (item.title.toString()) {
        "保存到相册" -> {
            activity.lifecycleScope.launch { saveAvatar(activity) }
            true
        }
        "群 ID / 群二维码" -> {
            activity.startActivity(Intent(activity, MyQrActivity::class.java).putExtra("group_room_id", activity.roomId).putExtra("groupTitle", activity.groupInfo?.title))
            true
        }
        "添加到主屏幕" -> {
            addShortcut()
            true
        }
        "编辑联系人" -> {
            val input = EditText(activity)
            input.setText(activity.profileName.text)
            input.selectAll()
            AlertDialog.Builder(activity)
                .setTitle("编辑联系人")
                .setView(input)
                .setPositiveButton("保存", ActionClickListener3(5, input, activity))
                .setNegativeButton("取消", null)
                .show()
            true
        }
        else -> true
    }

    private fun addShortcut() {
        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(activity)) {
            Toast.makeText(activity, "当前桌面不支持添加快捷方式", Toast.LENGTH_SHORT).show()
            return
        }
        val peerName = activity.profileName.text.toString()
        val roomId = activity.roomId
        val roomHash = roomId.hashCode()
        // The id is derived from the room id's hash, so pinning the same room again reuses one id;
        // the short label is cut to 20 characters.
        val shortcut = ShortcutInfoCompat.Builder(activity, "chat_${roomHash}")
            .setShortLabel(peerName.take(20))
            .setLongLabel("与 $peerName 聊天")
            .setIcon(IconCompat.createWithResource(activity, R.drawable.logo))
            .setIntent(
                ChatActivity.getCallingIntent(activity, roomId, peerName, 0, null)
                    .setAction(Intent.ACTION_VIEW),
            )
            .build()
        ShortcutManagerCompat.requestPinShortcut(activity, shortcut, null)
        // Shown right after the request, before the user accepts or declines the pin.
        Toast.makeText(activity, "已请求添加到主屏幕", Toast.LENGTH_SHORT).show()
    }
}
