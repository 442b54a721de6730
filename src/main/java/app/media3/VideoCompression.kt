/*
 * Wraps VideoCompressor.compressVideo in a suspend call that returns the compressed video file.
 */
package app.media3

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException

object VideoCompression {
    /**
     * Declares IOException so Java callers must handle it.
     */
    @Throws(IOException::class)
    suspend fun compressVideo(context: Context, uri: Uri): File {
        return VideoCompressor.compressVideo(context, uri)
    }
}
