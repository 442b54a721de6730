package app.media3

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException

object VideoFileLoader {
    @Throws(IOException::class)
    suspend fun loadVideo(context: Context, uri: Uri): File {
        return VideoCompressor.compressVideo(context, uri)
    }
}
