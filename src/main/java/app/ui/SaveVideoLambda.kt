/*
 * Saves a video at the given path to the gallery by calling the downloader on the IO dispatcher,
 * then shows a success toast or the failure message.
 */
package app.ui

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveVideo(context: Context, path: String) {
    val result = withContext(Dispatchers.IO) {
        runCatching { VideoDownloader.downloadVideo(context, path) }
    }
    result.onSuccess {
        Toast.makeText(context, "视频已保存到相册", Toast.LENGTH_SHORT).show()
    }
    result.onFailure {
        Toast.makeText(context, it.message ?: "视频保存失败", Toast.LENGTH_SHORT).show()
    }
}

class SaveVideoLambda(private val context: Context, private val path: String) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is unused; the launch-block form just forwards to saveVideo.
     */
    override suspend fun invoke(scope: CoroutineScope) = saveVideo(context, path)
}
