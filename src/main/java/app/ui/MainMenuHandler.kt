package app.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.lifecycleScope
import app.chat.ui.AccountFragment
import app.chat.ui.ContactsFragment
import app.chat.ui.ConversationListFragment
import app.chat.ui.DiscoveryFragment
import app.chat.ui.WebViewFragment
import app.model.AppHomeTab
import com.cysara.changliao.CreateGroupActivity
import com.cysara.changliao.MainActivity
import com.cysara.changliao.MeetingListActivity
import com.cysara.changliao.QrScanActivity
import com.cysara.changliao.R
import com.cysara.changliao.UserSearchActivity
import com.google.android.material.navigation.NavigationBarView
import kotlinx.coroutines.launch

/**
 * The main screen's three menus in one: the bottom navigation (tabs), the toolbar "+" popup
 * (1 create group, 2 add friend, 3 scan, 4 start a meeting, 5 my meetings) and the result of the activity that
 * `launcher` started (the scanner answers with "qr_text").
 */
class MainMenuHandler(private val activity: MainActivity) :
    NavigationBarView.OnItemSelectedListener,
    PopupMenu.OnMenuItemClickListener,
    ActivityResultCallback<ActivityResult> {

    companion object {
        /**
         * The server-driven home tab (GET api/app-home-tab), set by BottomMenuLoader; null or a
         * blank name means there is none and the nav_discovery item stays hidden.
         */
        @JvmStatic
        var homeTab: AppHomeTab? = null
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_chats -> activity.showFragment(ConversationListFragment(), activity.getString(R.string.tab_chats))
            R.id.nav_contacts -> activity.showFragment(ContactsFragment(), activity.getString(R.string.tab_contacts))
            R.id.nav_discovery -> {
                val tab = homeTab
                val title = tab?.name?.takeIf { it.isNotBlank() } ?: activity.getString(R.string.tab_discovery)
                // A home tab with a link is that web page; otherwise the tab lists the discovery
                // pages.
                if (tab != null && tab.link.isNotBlank()) {
                    val fragment = WebViewFragment()
                    fragment.arguments = Bundle().apply { putString("url", tab.link.trim()) }
                    activity.showFragment(fragment, title)
                } else {
                    activity.showFragment(DiscoveryFragment(), title)
                }
            }
            R.id.nav_account -> activity.showFragment(AccountFragment(), activity.getString(R.string.tab_account))
            else -> return false
        }
        return true
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            1 -> activity.startActivity(Intent(activity, CreateGroupActivity::class.java))
            2 -> activity.startActivity(Intent(activity, UserSearchActivity::class.java))
            3 -> activity.launcher.launch(Intent(activity, QrScanActivity::class.java))
            4 -> {
                // One request at a time; createMeeting clears the flag when it ends.
                if (!activity.creatingMeeting) {
                    activity.creatingMeeting = true
                    activity.lifecycleScope.launch { createMeeting(activity) }
                }
            }
            5 -> activity.startActivity(Intent(activity, MeetingListActivity::class.java))
            else -> return false
        }
        return true
    }

    /** The scanner's answer: a friend card or a group link opens the search with it. */
    override fun onActivityResult(result: ActivityResult) {
        if (result.resultCode != Activity.RESULT_OK) return
        val text = result.data?.getStringExtra("qr_text")?.trim().orEmpty()
        if (text.isEmpty()) return
        val query: String? = when {
            // matrix-im://friend/add?userCode=<10 digits>
            text.startsWith("matrix-im://friend/") ->
                runCatching { Uri.parse(text).getQueryParameter("userCode") }.getOrNull()
            // matrix-im://group/join?groupId=G… : the search understands the link itself
            text.startsWith("matrix-im://group/") -> text
            // a bare user code or group id
            Regex("[1-9][0-9]{9}").matches(text) || Regex("(?i)^G[0-9]{8,18}$").matches(text) -> text
            else -> null
        }
        if (query.isNullOrBlank()) {
            Toast.makeText(activity, "无法识别的二维码", Toast.LENGTH_SHORT).show()
            return
        }
        activity.startActivity(Intent(activity, UserSearchActivity::class.java).putExtra("groupQuery", query))
    }
}
