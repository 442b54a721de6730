/*
 * Queries the device media store for the newest images and videos. Each row becomes a MediaItem
 * with a content URI, a video flag and a duration, and the result stops at 300 items.
 */
package app.ui

import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import app.chat.ui.MediaItem
import com.cysara.changliao.ChatActivity
import kotlinx.coroutines.CoroutineScope

class RecentMediaQuery(private val activity: ChatActivity) : suspend (CoroutineScope) -> List<MediaItem> {
    override suspend fun invoke(scope: CoroutineScope) : List<MediaItem> {
        // Any failure while reading the media store yields an empty list
        return runCatching {
            var values: ArrayList<MediaItem> = ArrayList<MediaItem>()
            // Media types 1 and 3 are images and videos, newest first
            var cursor: Cursor = activity.getContentResolver().query(MediaStore.Files.getContentUri("external"), arrayOf("_id", "media_type", "duration"), "media_type=? OR media_type=?", arrayOf("1", "3"), "date_added DESC") ?: return values
            cursor.use {
                var idColumn: Int = cursor.getColumnIndexOrThrow("_id")
                var mediaTypeColumn: Int = cursor.getColumnIndexOrThrow("media_type")
                // Duration is looked up without throwing, so if the column is absent the index is
                // -1 and every item gets 0.
                var durationColumn: Int = cursor.getColumnIndex("duration")
                while (cursor.moveToNext()) {
                    // The check runs before each add, so at most the 300 newest rows are returned.
                    if (values.size >= 300) {
                        break
                    }
                    var isVideo: Boolean = cursor.getInt(mediaTypeColumn) == 3
                    // The URI is the images or videos collection plus the row id; e.g. video row
                    // 42 becomes the video collection URI with "/42" appended.
                    values.add(MediaItem(Uri.withAppendedPath(if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(idColumn).toString()), isVideo, if (durationColumn >= 0) cursor.getLong(durationColumn) else 0L))
                }
            }
            values
        }.getOrDefault(emptyList())
    }
}
