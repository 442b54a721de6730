/*
 * Exercises MainActivity against the stub server: logout, tab switching, the discovery tab, the
 * "+" menu, the update dialog with its download and install, and the notification permission
 * request. Some tests shape the server's answers through system properties. main() registers a
 * user, empties the auth_flow preferences and opens the screen.
 */
package com.cysara.changliao

import android.Manifest
import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import app.api.ServerRule
import app.api.ApiUrls
import app.chat.ui.AccountFragment
import app.chat.ui.ContactsFragment
import app.chat.ui.ConversationListFragment
import app.chat2.ChatRepository
import com.cysara.changliao.start.PhoneMedia
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import androidx.appcompat.app.AlertDialog
import org.robolectric.shadows.ShadowDialog

/** The main screen: log out, tabs, the "+" menu, the update check and the notification permission. */
class MainScreenTest : AppTest() {
    /**
     * System properties live for the whole process, so each one is cleared after every test so
     * that it cannot change the server's answers in later tests.
     */
    @After
    fun clearServerSettings() = listOf("STUB_LATEST_VERSION", "STUB_DOWNLOAD_URL", "STUB_HOME_TAB", "STUB_DISCOVERY").forEach { System.clearProperty(it) }

    private fun main(): MainActivity {
        registeredUser()
        app.getSharedPreferences("auth_flow", 0).edit().clear().commit()
        return open(MainActivity::class.java)
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    @Test
    fun logoutAsksThenClearsTheSessionAndANewStartRoutesToRegister() {
        val main = main()
        main.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.nav_account
        waitUntil { main.findViewById<View>(R.id.rowLogout)?.isShown == true }
        main.tap(R.id.rowLogout)
        assertEquals("确定要退出当前账号吗？", latestDialog()!!.findViewById<TextView>(android.R.id.message)!!.text)
        // Cancelling the dialog leaves the session active; the menu's logout action is then
        // confirmed with the positive button.
        latestDialog()!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertTrue(ChatRepository(app).hasActiveSession())

        shadowOf(main).clickMenuItem(R.id.action_logout)
        latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // After logout the app goes to LoginActivity and the session is gone, and a fresh start
        // through SplashActivity routes to RegisterActivity.
        assertEquals(LoginActivity::class.java.name, nextScreen())
        assertFalse(ChatRepository(app).hasActiveSession())
        open(SplashActivity::class.java)
        assertEquals(RegisterActivity::class.java.name, nextScreen())
    }

    @Test
    fun tabsShowTheirScreensAndTheServerNamesTheDiscoveryTab() {
        // With this home-tab property set, the discovery item appears with the text before the bar
        // as its title, as the last assertion checks. The item only turns visible after a wait.
        System.setProperty("STUB_HOME_TAB", "发现|")
        val main = main()
        val nav = main.findViewById<BottomNavigationView>(R.id.bottomNavigation)
        fun shown() = main.supportFragmentManager.findFragmentById(R.id.fragmentContainer)
        waitUntil { shown() is ConversationListFragment }
        nav.selectedItemId = R.id.nav_contacts
        waitUntil { shown() is ContactsFragment }
        nav.selectedItemId = R.id.nav_account
        waitUntil { shown() is AccountFragment }
        waitUntil { nav.menu.findItem(R.id.nav_discovery).isVisible }
        assertEquals("发现", nav.menu.findItem(R.id.nav_discovery).title)
    }

    @Test
    fun theDiscoveryTabListsThePagesAndARowOpensItsPage() {
        System.setProperty("STUB_HOME_TAB", "发现|")
        // Two pages are listed, split by a semicolon: one with a title, a URL and a subtitle, and
        // one with a title only.
        System.setProperty("STUB_DISCOVERY", "新闻|http://127.0.0.1:1/news|今日要闻;空白||")
        val main = main()
        val nav = main.findViewById<BottomNavigationView>(R.id.bottomNavigation)
        waitUntil { nav.menu.findItem(R.id.nav_discovery).isVisible }
        nav.selectedItemId = R.id.nav_discovery
        val page = main.findViewById<View>(R.id.fragmentContainer)
        waitUntil { page.texts().containsAll(listOf("新闻", "今日要闻", "空白")) }
        // row climbs from the first view that shows the text up through its parents until it
        // reaches a direct child of the RecyclerView, which is the list row.
        fun row(name: String) = generateSequence(ArrayList<View>().also { page.findViewsWithText(it, name, View.FIND_VIEWS_WITH_TEXT) }.first()) { it.parent as? View }
            .first { it.parent is androidx.recyclerview.widget.RecyclerView }
        row("新闻").performClick()
        val web = nextStarted()
        assertEquals(WebViewActivity::class.java.name, web.component!!.className)
        assertEquals("新闻" to "http://127.0.0.1:1/news", web.getStringExtra("title") to web.getStringExtra("url"))
        // A page without a URL gives a toast instead of starting an activity.
        row("空白").performClick()
        waitForToast("页面链接暂不可用")
    }

    @Test
    fun plusMenuOpensEachScreenAndStartsAMeeting() {
        val main = main()
        // Each of these four items must start its own activity. The meeting item is checked
        // separately because its intent carries ids.
        for ((title, screen) in listOf("发起群聊" to CreateGroupActivity::class.java, "添加好友" to UserSearchActivity::class.java,
                "扫一扫" to QrScanActivity::class.java, "我的会议" to MeetingListActivity::class.java)) {
            shadowOf(main).clickMenuItem(R.id.action_add)
            tapPopupItem(title)
            assertEquals(screen.name, nextScreen())
        }
        shadowOf(main).clickMenuItem(R.id.action_add)
        tapPopupItem("发起会议")
        val meeting = nextStarted()
        assertEquals(MeetingActivity::class.java.name, meeting.component!!.className)
        // Both roomId and meetingId must be lowercase UUID strings.
        val uuid = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
        assertTrue(uuid.matches(meeting.getStringExtra("roomId")!!) && uuid.matches(meeting.getStringExtra("meetingId")!!))
    }

    @Test
    fun aNewerVersionShowsTheUpdateDialogAndItsDownloadGoesToTheInstaller() {
        // Version 9.9 makes the update dialog show at start, and the download URL points at an apk
        // path on the stub server.
        System.setProperty("STUB_LATEST_VERSION", "9.9")
        System.setProperty("STUB_DOWNLOAD_URL", ApiUrls.baseUrl + "changliao.apk")
        val main = main()
        waitUntil { latestDialog()?.isShowing == true }
        val dialog = latestDialog()!!
        assertTrue(dialog.window!!.decorView.texts().contains("V9.9 · 体验最新功能"))
        val button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        button.performClick()
        // The positive button must queue exactly one request with the download manager.
        assertEquals(1, shadowOf(main.getSystemService(DownloadManager::class.java)).requestCount)
        assertTrue(PhoneMedia.download(app)) // the phone's download manager carries it out
        // When the download finishes, the dialog shows the completion text and the same button
        // becomes the install button. Clicking it again must start an installer view of a
        // file-provider content URI.
        waitUntil { dialog.window!!.decorView.texts().contains("✓ 下载完成") && button.text == "立即安装" }
        button.performClick()
        val install = nextStarted()
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", install.action to install.type)
        assertTrue(install.data.toString().startsWith("content://${app.packageName}.fileprovider/"))
    }

    @Test
    fun mainAsksForTheNotificationPermissionAndWorksWhenDenied() {
        val main = main()
        // The permission is requested as the screen opens. Answering with a denial must leave the
        // app usable, which is checked by switching to contacts and seeing that the activity is
        // not finishing.
        val request = shadowOf(main).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        main.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.nav_contacts
        waitUntil { main.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is ContactsFragment }
        assertFalse(main.isFinishing)
    }
}
