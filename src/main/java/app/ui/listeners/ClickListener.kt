/*
 * Runs one click action chosen by kind. Most kinds just finish the target activity. The others
 * open the address screen, call a stored function, start a gallery pick, or restart at login.
 */
package app.ui.listeners

import actions.ActionItem
import android.content.Intent
import android.view.View
import com.cysara.changliao.FriendRequestsActivity
import com.cysara.changliao.LoginActivity
import com.cysara.changliao.MeetingListActivity
import com.cysara.changliao.MentionPickerActivity
import com.cysara.changliao.MyGroupsActivity
import com.cysara.changliao.MyQrActivity
import com.cysara.changliao.PointsAddressActivity
import com.cysara.changliao.PointsCheckoutActivity
import com.cysara.changliao.QrScanActivity
import com.cysara.changliao.R
import com.cysara.changliao.RegisterActivity
import com.cysara.changliao.RoomMediaActivity
import com.cysara.changliao.UserSearchActivity
import com.cysara.changliao.WebViewActivity
import app.ui.BaseScreenActivity

/**
 * kind picks both the cast and the action. A target of the wrong type throws ClassCastException,
 * and a kind not listed does nothing.
 */
class ClickListener(
    val kind: Int,
    val target: Any
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            5 -> (target as FriendRequestsActivity).finish()
            6 -> (target as MeetingListActivity).finish()
            7 -> (target as MentionPickerActivity).finish()
            8 -> (target as MyGroupsActivity).finish()
            9 -> (target as MyQrActivity).finish()
            10 -> {
                val activity = target as PointsCheckoutActivity
                // Opens the address screen only while checkout is not ready. Once ready, the click
                // does nothing.
                if (!activity.ready) {
                    activity.startActivity(Intent(activity, PointsAddressActivity::class.java))
                }
            }
            11 -> (target as BaseScreenActivity).finish()
            // Calls a no-argument function and discards its result.
            12 -> (target as Function0<*>).invoke()
            13 -> {
                val activity = target as QrScanActivity
                // The flag is set before launching, so it already reads true while the pick is
                // under way.
                activity.pickingFromGallery = true
                activity.imagePickerLauncher.launch("image/*")
            }
            14 -> {
                val activity = target as RegisterActivity
                val intent = Intent(activity, LoginActivity::class.java)
                    .apply {
                        // NEW_TASK with CLEAR_TASK starts LoginActivity as the root of a fresh
                        // task and clears the activities already in that task.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    }
                activity.startActivity(intent)
                // This finishes the register screen and the activities below it in the task that
                // share its affinity.
                activity.finishAffinity()
            }
            15 -> (target as RoomMediaActivity).finish()
            16 -> (target as UserSearchActivity).finish()
            17 -> (target as WebViewActivity).finish()
            18 -> {
                val item = target as ActionItem
                // Same pattern as kind 12, but the function comes from the ActionItem.
                item.onClick.invoke()
            }
        }
    }
}
