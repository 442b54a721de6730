/*
 * Deletes every entry inside the activity's cache directory on the IO dispatcher, keeping the
 * directory itself, then shows a short toast.
 */
package app.chat.ui

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ClearCacheToastAction(private val owner: AccountFragment) {
    suspend fun run() {
        withContext(Dispatchers.IO) {
            val listFiles = owner.requireActivity().cacheDir.listFiles()
            // listFiles returns null if the directory cannot be listed; nothing is deleted then,
            // but the toast still shows.
            if (listFiles != null) {
                for (file in listFiles) {
                    file.deleteRecursively()
                }
            }
        }
        Toast.makeText(owner.requireActivity(), "\u7f13\u5b58\u5df2\u6e05\u9664", Toast.LENGTH_SHORT)
            .show()
    }
}
