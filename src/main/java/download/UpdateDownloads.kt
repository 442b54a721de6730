package download

import android.app.DownloadManager
import android.content.Context
import app.api.AppVersionResponse

/** The state of the app update download that is tracked in prefs "app_updates". */
data class UpdateDownloadStatus(val status: Int, val totalBytes: Long, val downloadedBytes: Long)

object UpdateDownloads {
    /**
     * The DownloadManager status (1/2/4 running, 8 done, 16 failed) of the update download, when
     * the tracked download is the one for [update] ("<version>|<link>"); null otherwise.
     */
    fun queryStatus(context: Context, update: AppVersionResponse): UpdateDownloadStatus? {
        val preferences = context.getSharedPreferences("app_updates", Context.MODE_PRIVATE)
        val downloadId = preferences.getLong("active_download_id", -1L)
        val target = "${update.version}|${update.downloadUrl}"
        if (downloadId < 0 || preferences.getString("download_target", "") != target) return null
        val manager = context.getSystemService(DownloadManager::class.java) ?: return null
        manager.query(DownloadManager.Query().setFilterById(downloadId))?.use { cursor ->
            if (!cursor.moveToFirst()) return null
            val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
            val done = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
            return UpdateDownloadStatus(status, total, done)
        }
        return null
    }
}
