package app.chat.ui

import android.app.Activity

/** 任务执行：按 kind 分发，各分支逻辑内联。 */
internal class TaskRunnable(private val kind: Int, private val target: Any) : java.lang.Runnable {
    /**
     * Each kind casts target to one fixed type, so a kind paired with the wrong target throws
     * ClassCastException. Kinds 0 and 1 refresh the account and conversation tabs, 12 recreates an
     * activity; the camera, text-field and recorder-view kinds of the libraries are served by the
     * libraries themselves.
     */
    override fun run() {
        when (kind) {
            0 -> {
                (target as AccountFragment).refreshData()
            }

            1 -> {
                (target as ConversationListFragment).reload(false)
            }

            12 -> {
                val activity: Activity = target as Activity
                // A finishing activity is never recreated.
                if (!activity.isFinishing) {
                    // The platform recreate covers every supported API level.
                    activity.recreate()
                }
            }

            else -> throw IllegalArgumentException("TaskRunnable kind $kind")
        }
    }
}
