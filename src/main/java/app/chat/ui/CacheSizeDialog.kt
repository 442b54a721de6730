/*
 * Measures the activity's cache directory on the IO dispatcher, then shows a confirmation dialog
 * that states the size in B, KB or MB. The dialog is shown only if the fragment is still attached.
 * Confirming launches ClearCacheToastAction in the fragment's view lifecycle scope.
 */
package app.chat.ui

import androidx.appcompat.app.AlertDialog.Builder as AlertDialogBuilder
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class CacheSizeDialog(private val owner: AccountFragment) {
    suspend fun run() {
        val cacheBytes: Long =
            withContext(Dispatchers.IO) {
                AccountFragment.folderSize(owner.requireActivity().cacheDir)
            }
        // The fragment may have detached while the size was computed off the main thread, and
        // requireActivity would then throw, so the dialog is skipped.
        if (!owner.isAdded) {
            return
        }
        val builder = AlertDialogBuilder(owner.requireActivity()).setTitle("\u6e05\u9664\u7f13\u5b58")
        val sizeText: String
        if (cacheBytes < 1024) {
            sizeText = "${cacheBytes}B"
        } else {
            // Example: 1,572,864 bytes is 1536.0 KB, which is not below 1024, so it shows as
            // 1.5MB, while 2048 bytes shows as 2.0KB.
            val kilobytes: Double = cacheBytes / 1024.0
            sizeText =
                if (kilobytes < 1024.0) java.lang.String.format("%.1fKB", *arrayOf<Any?>(kilobytes)) else java.lang.String.format(
                    "%.1fMB",
                    *arrayOf<Any?>(kilobytes / 1024.0)
                )
        }
        builder.setMessage(
            "\u5f53\u524d\u7f13\u5b58\u7ea6 " + sizeText + "\uff0c\u6e05\u9664\u540e\u4e0d\u5f71\u54cd\u804a\u5929\u8bb0\u5f55\u3002")
        builder.setNegativeButton("\u53d6\u6d88", null)
        // The clearing coroutine is tied to the view lifecycle rather than to this dialog.
        builder.setPositiveButton("\u6e05\u9664") { _, _ ->
            owner.viewLifecycleOwner.lifecycleScope.launch { ClearCacheToastAction(owner).run() }
        }
        builder.show()
    }
}
