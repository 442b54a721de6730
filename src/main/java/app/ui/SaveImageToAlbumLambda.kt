/*
 * Runs the album save on the IO dispatcher. After withContext returns, on the caller's dispatcher,
 * it shows a success toast or the error message, with a fixed fallback text when the message is
 * null.
 */
package app.ui

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class SaveImageToAlbumLambda(
    private val context: Context,
    private val imagePath: String,
) {
    suspend fun run() {
        withContext(Dispatchers.IO) {
            SaveImageToAlbumBlock(context, imagePath).run()
        }.onSuccess {
            Toast.makeText(context, "\u56fe\u7247\u5df2\u4fdd\u5b58\u5230\u76f8\u518c", Toast.LENGTH_SHORT).show()
        }.onFailure { error ->
            Toast.makeText(
                context,
                error.message ?: "\u56fe\u7247\u4fdd\u5b58\u5931\u8d25",
                Toast.LENGTH_SHORT,
            ).show()
        }
    }
}
