/*
 * Maps a fixed integer action to one row behaviour of AccountFragment: logging out, sharing a
 * client log file, copying an id or code, or opening another screen. Each instance holds the
 * action chosen at construction, and onClick only dispatches on it, reading views and helpers from
 * the fragment at click time. The fragment must be attached and have a view, because
 * requireContext and viewLifecycleOwner throw otherwise.
 */
package app.chat.ui

import android.content.Intent
import android.os.Build
import android.view.View
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.cysara.changliao.AccountCenterActivity
import com.cysara.changliao.IdentityActivity
import com.cysara.changliao.MeSettingsActivity
import com.cysara.changliao.MyQrActivity
import com.cysara.changliao.PointsMallActivity
import com.cysara.changliao.PointsOrdersActivity
import com.cysara.changliao.WalletActivity
import kotlinx.coroutines.launch
import java.io.File
import com.cysara.changliao.R

class MeSettingsClickListener(
    private val fragment: AccountFragment,
    /** Index of the row action this listener performs. */
    private val action: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Any value outside 0..15, such as 16 or -1, falls to the else branch and opens the
        // language settings.
        when (action) {
            // Runs in the view lifecycle scope, so the coroutine is cancelled if the fragment's
            // view is destroyed first.
            0 -> fragment.viewLifecycleOwner.lifecycleScope.launch { fragment.logout() }
            1 -> {
                val ctx = fragment.requireContext()
                // The file is rewritten on every click, and the logs directory is created first
                // because writeText does not create missing parent directories.
                val logFile = File(ctx.cacheDir, "logs").apply { mkdirs() }.resolve("client-log.txt").also {
                    it.writeText(
                        "app=" + fragment.getString(R.string.app_name) + " 1.5-invite" + "\n" +
                            "android=" + Build.VERSION.RELEASE + "\n" +
                            "model=" + Build.MANUFACTURER + " " + Build.MODEL + "\n" +
                            "profile=" + (fragment.titleText.text?.toString() ?: "") + "\n" +
                            "account=" + (fragment.matrixIdText.text?.toString() ?: "") + "\n"
                    )
                }
                // The authority must match a FileProvider declared by the app whose paths cover
                // cache/logs, or getUriForFile throws IllegalArgumentException.
                val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", logFile)
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    putExtra(Intent.EXTRA_SUBJECT, "上传日志")
                    // Lets the app picked in the chooser read the content URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                fragment.startActivity(Intent.createChooser(send, "上传日志"))
            }
            2 -> fragment.copyUserId()
            // Actions 3 and 4 behave the same, as do 5 and 6.
            3, 4 -> fragment.copyInviteCode()
            5, 6 -> fragment.copyUserCode()
            7 -> fragment.startActivity(Intent(fragment.requireContext(), MyQrActivity::class.java))
            // This is the only screen opened through fragment.activityLauncher rather than
            // startActivity.
            8 -> fragment.activityLauncher.launch(Intent(fragment.requireContext(), AccountCenterActivity::class.java))
            9 -> fragment.copyUserId()
            10 -> fragment.startActivity(Intent(fragment.requireContext(), WalletActivity::class.java))
            11 -> fragment.startActivity(Intent(fragment.requireContext(), IdentityActivity::class.java))
            12 -> fragment.startActivity(Intent(fragment.requireContext(), PointsMallActivity::class.java))
            13 -> fragment.startActivity(Intent(fragment.requireContext(), PointsOrdersActivity::class.java))
            14 -> fragment.startActivity(
                MeSettingsActivity.newIntent(fragment.requireContext(), "privacy")
            )
            15 -> fragment.startActivity(
                MeSettingsActivity.newIntent(fragment.requireContext(), "notify")
            )
            else -> fragment.startActivity(
                MeSettingsActivity.newIntent(fragment.requireContext(), "language")
            )
        }
    }
}
