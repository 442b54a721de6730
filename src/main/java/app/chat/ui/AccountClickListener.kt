package app.chat.ui

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.api.ApiUrls
import com.cysara.changliao.AccountCenterActivity
import com.cysara.changliao.MeSettingsActivity
import com.cysara.changliao.PointsMallActivity
import com.cysara.changliao.WalletActivity
import com.cysara.changliao.WebViewActivity

/**
 * The rows of the account tab, by the code AccountFragment gives each row: 0 log out, 1 upload the
 * client log, 3 nickname / 9 avatar (account center), 5 my QR card, 7 password and
 * 8 privacy (settings), 10 clear cache, 11 daily check-in (points mall), 12 wallet, 13 community
 * and 14 download guide (web pages), 15 about, 16 switch account.
 */
class AccountClickListener(
    private val fragment: AccountFragment,
    private val action: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        val ctx = fragment.requireContext()
        when (action) {
            // Asks as the main menu does, then logs out.
            0, 16 -> AlertDialog.Builder(ctx)
                .setTitle("退出登录")
                .setMessage("确定要退出当前账号吗？")
                .setNegativeButton("取消", null)
                .setPositiveButton("退出") { _, _ -> MeSettingsClickListener(fragment, 0).onClick(v) }
                .show()
            1 -> MeSettingsClickListener(fragment, 1).onClick(v)
            3, 9 -> fragment.activityLauncher.launch(Intent(ctx, AccountCenterActivity::class.java))
            5 -> MeSettingsClickListener(fragment, 7).onClick(v) // 我的号码: my QR card (the code itself copies on its own tap)
            7 -> fragment.startActivity(MeSettingsActivity.newIntent(ctx, "privacy"))
            8 -> fragment.startActivity(
                Intent(ctx, WebViewActivity::class.java)
                    .putExtra("title", "隐私政策")
                    .putExtra("url", ApiUrls.baseUrl.trimEnd('/') + "/privacy")
            )
            10 -> fragment.showClearCache()
            11 -> fragment.startActivity(Intent(ctx, PointsMallActivity::class.java))
            12 -> fragment.startActivity(Intent(ctx, WalletActivity::class.java))
            13 -> fragment.startActivity(
                Intent(ctx, WebViewActivity::class.java)
                    .putExtra("title", "社区")
                    .putExtra("url", ApiUrls.baseUrl.trimEnd('/') + "/community")
            )
            14 -> fragment.startActivity(
                Intent(ctx, WebViewActivity::class.java)
                    .putExtra("title", "下载指引")
                    .putExtra("url", ApiUrls.baseUrl.trimEnd('/') + "/download")
            )
            15 -> AlertDialog.Builder(ctx)
                .setTitle("关于我们")
                .setMessage(fragment.getString(com.cysara.changliao.R.string.app_name) + "\nAndroid Client v1.5-invite")
                .setPositiveButton("确定", null)
                .show()
            else -> MeSettingsClickListener(fragment, action).onClick(v)
        }
    }
}
