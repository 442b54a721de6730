package app.ui

import android.util.Log
import app.media3.VideoCache
import com.cysara.changliao.ChatActivity
import java.io.File
import kotlinx.coroutines.CoroutineScope

class SaveVideoLocal(val videoUrl: String?, val activity: ChatActivity, val file: File) {
    
    /**
     * Runs synchronously in the caller and launches nothing.
     */
    fun CoroutineScope.run() {
        // Null or blank videoUrl skips saving. Failures are only logged, so the caller keeps going.
        if (!videoUrl.isNullOrBlank()) {
            runCatching {
                VideoCache.saveSentVideo(activity.applicationContext, ChatActivity.resolveMediaUrl(videoUrl), file)
            }.onFailure { t ->
                Log.w("MediaUpload", "保存已发送视频到本地失败", t)
            }
        }
    }
}
