/*
 * Drives the account tab of the main screen against the stub server, with a new registered user in
 * each test. accountTab registers the user and, unless told otherwise, checks in through the
 * repository. It then clears the auth_flow preferences, opens MainActivity, selects the account
 * tab and waits for the profile. The tests tap a row and check what follows: a toast, the intent
 * of the started activity, a dialog, a file on disk, or the profile as the server now returns it.
 */
package com.cysara.changliao

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.api.ServerRule
import app.api.ApiUrls
import app.chat2.ChatRepository
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The account tab: the profile card, its rows (web pages, the client log, the cache) and the account center. */
@Config(qualifiers = "w360dp-h640dp-hdpi")
class AccountTest : AppTest() {
    /** The account tab; a user who has checked in today gets no check-in popup. */
    private fun accountTab(checkedIn: Boolean = true): MainActivity {
        registeredUser()
        // Checking in before the screen opens keeps the daily check-in popup away; the popup test
        // passes false to see it.
        if (checkedIn) runBlocking { ChatRepository(app).checkIn().getOrThrow() }
        app.getSharedPreferences("auth_flow", 0).edit().clear().commit()
        val main = open(MainActivity::class.java)
        main.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.nav_account
        // A ten-digit run in the user-code view is the sign that the profile has loaded.
        waitUntil { main.findViewById<TextView?>(R.id.tvUserCode)?.text?.contains(Regex("[0-9]{10}")) == true }
        return main
    }


    @Test
    fun theCardCopiesTheUserCode() {
        val main = accountTab()
        main.tap(R.id.tvUserCode)
        waitForToast("用户编码已复制")
        // The clipboard text is compared with the user code the server holds, fetched through a
        // new repository.
        val code = runBlocking { ChatRepository(app).fetchProfile().getOrThrow().userCode }
        assertEquals(code, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun theCheckinPopupShowsBeforeTodaysCheckinAndItsPictureOpensTheMall() {
        accountTab(checkedIn = false)
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Searches the dialog's view tree depth first for the first view whose content description
        // starts with the check-in text; clicking it must start the points mall.
        fun find(v: View): View? = v.takeIf { it.contentDescription?.startsWith("每日签到") == true }
            ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(ShadowDialog.getLatestDialog().window!!.decorView)!!.performClick()
        assertEquals(PointsMallActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun settingsPagesShowTheirSectionAndKeepTheNotifySwitches() {
        registeredUser()
        fun page(name: String) = open(MeSettingsActivity::class.java, MeSettingsActivity.newIntent(app, name))
        fun MeSettingsActivity.title() = findViewById<androidx.appcompat.widget.Toolbar>(2131362724).title
        val notify = page("notify")
        assertEquals("通知声音", notify.title())
        // Turning the switch off must write notify_enabled as false to im_me_prefs. A freshly
        // opened notify page must then show the switch unchecked, so the setting outlives the
        // screen.
        notify.findViewById<android.widget.CompoundButton>(2131362435).performClick()
        assertTrue(!app.getSharedPreferences("im_me_prefs", 0).getBoolean("notify_enabled", true))
        assertTrue(!page("notify").findViewById<android.widget.CompoundButton>(2131362435).isChecked)
        assertEquals("语言设置", page("language").title())
        assertEquals("隐私安全", page("privacy").title())
    }

    @Test
    fun theWebRowsOpenTheServersPages() {
        val main = accountTab()
        // Each row must start WebViewActivity with the base URL plus its path, and the server must
        // answer that URL with a page that contains an h1 heading.
        for ((row, path) in listOf(R.id.rowPrivacyPolicy to "privacy", R.id.rowCommunity to "community", R.id.rowDownloadGuide to "download")) {
            main.tap(row)
            val page = nextStarted()
            assertEquals(WebViewActivity::class.java.name, page.component!!.className)
            val url = page.getStringExtra("url")!!
            assertEquals(ApiUrls.baseUrl + path, url)
            assertTrue(ServerRule.page(url).contains("<h1>"))
        }
    }

    @Test
    fun theClientLogIsSharedThroughTheFileProvider() {
        val main = accountTab()
        main.tap(R.id.rowUploadLog)
        val chooser = nextStarted()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the share intent. The shared stream must be a content URI of the app's
        // file provider, and the text read through it must contain "android=".
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.cysara.changliao.fileprovider", uri.authority)
        assertTrue(app.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() }.contains("android="))
    }

    @Test
    fun clearingTheCacheEmptiesItsFolder() {
        val main = accountTab()
        // A 4096-byte file is planted under cache/images so that clearing has something to delete.
        // The alert must be showing before confirm() clicks its positive button.
        File(app.cacheDir, "images/old.bin").apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(4096))
        main.tap(R.id.rowRecycleBin)
        waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        confirm()
        waitForToast("缓存已清除")
        assertTrue(!File(app.cacheDir, "images/old.bin").exists())
    }

    @Test
    fun theAccountCenterRenamesMeRefusesAnEmptyNameAndTakesAPickedAvatar() {
        val main = accountTab()
        main.tap(R.id.rowDisplayName)
        val center = open(AccountCenterActivity::class.java, nextStarted())
        // editIn returns the first EditText in the rename dialog's view tree, searched depth
        // first.
        fun editIn(v: View): EditText? = v as? EditText
            ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editIn(g.getChildAt(it)) } }
        fun rename(to: String) {
            center.tap(R.id.accountCenterNicknameRow)
            editIn(ShadowDialog.getLatestDialog().window!!.decorView)!!.setText(to)
            confirm()
        }
        // An empty name must be refused with a toast before a real rename is tried. After the
        // rename, the display name is read back from the server.
        rename("")
        waitForToast("昵称不能为空")
        rename("新名字")
        waitForToast("昵称已更新")
        assertEquals("新名字", runBlocking { ChatRepository(app).fetchProfile().getOrThrow().displayName })
        center.tap(R.id.accountCenterAvatarRow)
        // A 32×32 PNG is written to the cache and handed back as the picker's result, as if the
        // user had chosen it.
        val picture = File(app.cacheDir, "me.png").also { f ->
            f.outputStream().use { android.graphics.Bitmap.createBitmap(32, 32, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        }
        org.robolectric.Shadows.shadowOf(center).receiveResult(nextStarted(), android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        waitForToast("头像已更新")
        val avatar = runBlocking { ChatRepository(app).fetchProfile().getOrThrow().avatarUrl }!!
        // The avatar URL the server now stores must serve a non-empty body.
        assertTrue(ServerRule.page(avatar).isNotEmpty())
    }
}
