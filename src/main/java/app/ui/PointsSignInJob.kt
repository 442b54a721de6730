/*
 * Checks in through the repository, then refreshes the view and shows a toast on success or
 * failure. The finally block clears checkingIn and redraws from pointsSummary, even if the call
 * throws or is cancelled.
 */
package app.ui

import android.widget.Toast
import com.cysara.changliao.PointsMallActivity

class PointsSignInJob(val activity: PointsMallActivity) {
    
    suspend fun run() {
        try {
            activity.repository.checkIn()
                .onSuccess {
                    PointsMallActivity.updateView(activity, it)
                    // Shows awardedPoints when it is positive and otherwise dailyPoints: awarded 0
                    // with daily 5 shows 5.
                    Toast.makeText(activity, "签到成功，获得 ${if (it.awardedPoints > 0) it.awardedPoints else it.dailyPoints} 积分", Toast.LENGTH_SHORT).show()
                }.onFailure { e ->
                    Toast.makeText(activity, e.message ?: "签到失败", Toast.LENGTH_SHORT).show()
                }
        } finally {
            activity.checkingIn = false
            activity.pointsSummary?.let { PointsMallActivity.updateView(activity, it) }
        }
    }
}
