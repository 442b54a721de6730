package app.ui

import android.content.Intent
import android.widget.Toast
import com.cysara.changliao.MeetingService

class MeetingStopTask(
    val host: MeetingWindow,
) {
    suspend operator fun invoke() {
        host.audioRoutingPending = false
        host.restoreAudio()
        val floatingView = host.floatingView
        val application = host.appContext
        if (floatingView == null && host.hostRef.get() != null) {
            application.stopService(Intent(application, MeetingService::class.java))
        } else {
            Toast.makeText(application, "\u4f1a\u8bae\u5df2\u7ed3\u675f\u6216\u5df2\u79bb\u5f00", Toast.LENGTH_LONG).show()
            host.release()
        }
    }
}
