/*
 * Fills the identity screen with the loaded status; on failure the screen stays unchanged.
 */
package app.ui

import com.cysara.changliao.IdentityActivity

suspend fun loadIdentityStatus(activity: IdentityActivity) {
    val result = activity.repository.loadStatus()
    if (result.isSuccess) {
        activity.populate(result.getOrThrow())
    }
}
