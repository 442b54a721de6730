/*
 * Saves the image at imagePath to the album through ImageSaver and wraps any thrown exception in a
 * Result.
 */
package app.ui

import android.content.Context

internal class SaveImageToAlbumBlock(
    private val context: Context,
    private val imagePath: String,
) {
    suspend fun run(): Result<Unit> = runCatching {
        ImageSaver.saveImageToAlbum(context, imagePath)
    }
}
