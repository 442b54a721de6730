package app.ui

import com.cysara.changliao.IdentityActivity

suspend fun IdentityLoadCoroutine(activity: IdentityActivity) {
    val result = activity.repository.loadStatus()
    if (result.isSuccess) {
        IdentityActivity.updateStatusView(activity, result.getOrThrow())
    }
}
