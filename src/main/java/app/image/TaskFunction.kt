/*
 * Runs one of several activity actions chosen by an integer id, casting the single input to the
 * activity that id expects. Each branch either returns a value read from that activity or performs
 * side effects and returns Unit. Because instances are no-argument functions, they can be passed
 * to lazy. Any id outside 4 through 11 throws IllegalArgumentException.
 */
package app.image

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import app.ui.DisplayUtils

/**
 * Runs one task picked by taskId on input; input must be the type that id casts to, or a
 * ClassCastException is thrown.
 */
class TaskFunction(val taskId: Int, val input: Any) : () -> Any? {

    override fun invoke(): Any? = when (taskId) {
        // Ids 4, 7 and 11 all read their result from the activity's intent through the same call.
        4 -> DisplayUtils.getWalletScope((input as com.cysara.changliao.AddPayoutAccountActivity).intent)
        5 -> {
            val activity = input as com.cysara.changliao.ChatActivity
            with(activity) {
                closePanels()
                // The camera opens directly only when permission is already granted; otherwise the
                // permission request is launched instead.
                if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) openCamera() else cameraPermissionLauncher.launch("android.permission.CAMERA")
            }
            Unit
        }
        // If the extra is absent, the result is false.
        6 -> (input as com.cysara.changliao.FriendRequestsActivity).intent.getBooleanExtra("groupRequests", false)
        7 -> DisplayUtils.getWalletScope((input as com.cysara.changliao.PayoutAccountsActivity).intent)
        8 -> {
            val activity = input as com.cysara.changliao.PointsAddressActivity
            activity.startActivity(android.content.Intent(activity, com.cysara.changliao.PointsAddressEditActivity::class.java))
        }
        9 -> {
            (input as com.cysara.changliao.PointsOrdersActivity).loadOrders()
            Unit
        }
        10 -> (input as com.cysara.changliao.UserSearchActivity).query
        11 -> DisplayUtils.getWalletScope((input as com.cysara.changliao.WithdrawActivity).intent)
        else -> throw IllegalArgumentException("TaskFunction: unknown task $taskId")
    }
}
