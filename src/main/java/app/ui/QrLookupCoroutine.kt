/*
 * Delegates the room lookup for roomId to MyQrActivity.lookupRoom and returns its result.
 */
package app.ui

import com.cysara.changliao.MyQrActivity

class QrLookupCoroutine(
    val activity: MyQrActivity,
    val roomId: String,
) {
    suspend fun execute() = MyQrActivity.lookupRoom(activity, roomId)
}
