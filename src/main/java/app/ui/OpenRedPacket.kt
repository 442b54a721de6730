/*
 * Opens a red packet, rebinds the screen to the updated packet or toasts the error, then ends
 * loading.
 */
package app.ui

import com.cysara.changliao.RedPacketActivity

suspend fun openRedPacket(activity: RedPacketActivity, packetId: String) {
    activity.repository.openRedPacket(packetId).onSuccess { updated ->
        RedPacketActivity.bindPacket(activity, updated)
    }.onFailure { activity.showToast(it.message) }
    // Loading is cleared whichever branch ran.
    activity.setLoading(false)
}
