/*
 * Drives the meetings feature end to end against the test server, through the list screen's
 * toolbar menu, the meeting screen and the invitation card shown in a chat. The meeting screen is
 * reached through MeetingWindow.instance, whose WebView holds the WebBridge registered under the
 * name "MeetingNative". Tests call the bridge's methods directly and read each reply from the last
 * script that WebView evaluated. The window lives in a static instance and not in the activity, so
 * after each test any window left over is released and the overlay permission is withdrawn.
 * Request ids are numbered within each test, and ask returns only once the reply for that exact id
 * has been evaluated.
 */
package com.cysara.changliao

import android.content.Intent
import android.webkit.WebView
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.ui.MeetingWindow
import app.ui.WebBridge
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings

/** My meetings, the meeting window driven through its page's bridge (this WebView runs no script), and invitation cards. */
class MeetingTest : FriendsAppTest() {
    /**
     * Runs after each test, even a failing one; release is skipped when no window was created, as
     * in the invitation test where the instance stays null.
     */
    @After
    fun endTheMeetingWindow() {
        MeetingWindow.instance?.release()
        ShadowSettings.setCanDrawOverlays(false)
    }

    private fun list() = open(MeetingListActivity::class.java)

    /**
     * Picks the toolbar item whose title equals the text exactly and performs it as a tap would;
     * first throws when no item has that title, so a renamed menu entry fails the test here.
     */
    private fun MeetingListActivity.choose(title: String) {
        val menu = findViewById<Toolbar>(R.id.toolbar).menu as MenuBuilder
        menu.performItemAction((0 until menu.size()).map { menu.getItem(it) }.first { it.title == title }, 0)
    }

    /** The meeting screen and its page's bridge. */
    private fun meeting(intent: Intent): Pair<MeetingActivity, WebBridge> {
        val screen = open(MeetingActivity::class.java, intent)
        // The WebView belongs to the window, not to the screen, so it is read from the window's
        // instance once the screen is open.
        val web = MeetingWindow.instance!!.webView
        return screen to shadowOf(web).getJavascriptInterface("MeetingNative") as WebBridge
    }

    /** The page's request with this id, and the reply the page gets. */
    private fun WebBridge.ask(id: Int, operation: String, payload: String): String {
        // Sends the id as a string, as the page does, then waits for a script starting with
        // window.meetingReply(id, so a leftover reply to an earlier id never matches: with id 2, a
        // last script of window.meetingReply(1,... keeps the wait going.
        request(id.toString(), operation, payload)
        val web = MeetingWindow.instance!!.webView
        waitUntil { shadowOf(web).lastEvaluatedJavascript?.startsWith("window.meetingReply($id,") == true }
        return shadowOf(web).lastEvaluatedJavascript
    }

    @Test
    fun theListCreatesAMeetingOpensItsRowsAndRefusesASecondWhileOneIsOpen() {
        registeredUser()
        val list = list()
        // The empty-list hint confirms the list has loaded before the menu is used.
        waitUntil { list.findViewById<android.widget.TextView>(R.id.statusText).text == "暂无会议，点击右上角发起会议" }
        list.choose("发起会议")
        val created = nextStarted()
        // Only the create entry marks its intent with creationEntry; the row click later is
        // checked by roomId alone.
        assertTrue(created.getBooleanExtra("creationEntry", false))
        val (_, page) = meeting(created)
        page.ask(1, "meeting", """{"action":"join"}""")
        // With the first meeting joined, a second create is refused with a toast asking to end or
        // leave the current meeting first.
        list.choose("发起会议")
        waitForToast("请先结束或离开当前会议")
        list.choose("刷新")
        val rows = list.findViewById<RecyclerView>(R.id.recyclerView)
        // After a refresh the new row shows the meeting as in progress, and opening it targets the
        // same room the create entry made.
        waitUntil { rows.row("即时会议")?.texts()?.contains("进行中") == true }
        rows.row("即时会议")!!.performClick()
        assertEquals(created.getStringExtra("roomId"), nextStarted().getStringExtra("roomId"))
        // Ending through the bridge marks the row as ended, and tapping it then only shows the
        // meeting-ended toast.
        page.ask(2, "meeting", """{"action":"end"}""")
        list.choose("刷新")
        waitUntil { rows.row("即时会议")?.texts()?.contains("已结束") == true }
        rows.row("即时会议")!!.performClick()
        waitForToast("会议已结束")
    }

    @Test
    fun joiningStartsTheServiceMinimisingAsksForTheOverlayThenFloatsAndLeavingEndsIt() {
        registeredUser()
        val room = runBlocking { repository.createMeeting().getOrThrow() }
        val (screen, page) = meeting(MeetingActivity.createIntent(app, room["roomId"].asString, room["meetingId"].asString, false))
        // The join reply must list at least one participant object, and joining starts
        // MeetingService.
        assertTrue(page.ask(1, "meeting", """{"action":"join"}""").contains(""""participants":[{"""))
        assertEquals(MeetingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(page.ask(2, "members", "{}").contains(""""username":"${repository.prefs.username}""""))
        // minimize is called three times with three results: before joined() it is refused with a
        // toast to enter the meeting first; once joined() has made minimizeReady true but overlays
        // are not allowed, it shows a dialog; once the permission is granted, it finishes the
        // screen and leaves a floating view.
        page.minimize()
        waitForToast("请先进入会议")
        page.joined()
        waitUntil { MeetingWindow.instance!!.minimizeReady }
        page.minimize()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowSettings.setCanDrawOverlays(true)
        page.minimize()
        waitUntil { screen.isFinishing }
        val bubble = MeetingWindow.instance!!.floatingView!!
        // Tapping the floating view reopens the meeting screen for the same room.
        bubble.performClick()
        assertEquals(room["roomId"].asString, nextStarted().getStringExtra("roomId"))
        // Leaving, then ended() and close(), tear the window down: the instance turns null and
        // MeetingService is stopped.
        page.ask(3, "meeting", """{"action":"leave"}""")
        page.ended()
        page.close()
        waitUntil { MeetingWindow.instance == null }
        assertEquals(MeetingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun aRoomIdThatIsNoUuidClosesTheScreenAndARequestWithABadIdIsDropped() {
        registeredUser()
        // A room id that is no UUID finishes the screen at once; a null meetingId is accepted.
        assertTrue(open(MeetingActivity::class.java, MeetingActivity.createIntent(app, "!room:changliao.local", null, false)).isFinishing)
        val room = runBlocking { repository.createMeeting().getOrThrow() }
        val (_, page) = meeting(MeetingActivity.createIntent(app, room["roomId"].asString, null, false))
        val web: WebView = MeetingWindow.instance!!.webView
        val before = shadowOf(web).lastEvaluatedJavascript
        // Neither id is plain digits, one holding parentheses and a semicolon and the other a
        // letter, and each request must be dropped without any reply.
        page.request("1);alert(1", "members", "{}")
        page.request("01a", "members", "{}")
        // A dropped request gives nothing to wait for, so the test sleeps briefly and drains the
        // main looper before comparing, letting any reply that was posted show up in the last
        // evaluated script.
        Thread.sleep(300)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(before, shadowOf(web).lastEvaluatedJavascript)
        // An unknown operation with a valid id still gets a reply, with null as the result
        // followed by the unsupported-operation message.
        assertTrue(page.ask(4, "nothing", "{}").endsWith(",null,\"不支持的会议操作\")"))
    }

    @Test
    fun anInvitationInAChatOpensThatMeeting() {
        val bob = friend()
        val room = bob.dm()
        val meeting = bob.call("POST", "api/meetings").asJsonObject
        val link = "changliao://meeting/${meeting["roomId"].asString}/${meeting["meetingId"].asString}"
        bob.call("POST", "api/rooms/$room/messages", """{"body":"会议邀请：周会\n开会时间：即刻开始\n$link","msgtype":"m.text"}""")
        val chat = loadedChat(room, bob.name)
        val card = "会议邀请\n周会\n时间  ·  即刻开始\n进入会议  ›"
        // Searches depth first for the TextView whose whole text is the card and returns the first
        // match, or null.
        fun cardView(v: android.view.View): android.view.View? = if (v is android.widget.TextView && v.text.toString() == card) v
            else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { cardView(g.getChildAt(it)) } }
        val list = chat.findViewById<RecyclerView>(R.id.messageRecyclerView)
        waitUntil { cardView(list) != null }
        cardView(list)!!.performClick()
        val open = nextStarted()
        assertEquals(MeetingActivity::class.java.name, open.component!!.className)
        assertEquals(meeting["roomId"].asString to meeting["meetingId"].asString, open.getStringExtra("roomId") to open.getStringExtra("meetingId"))
        // Clicking only starts the meeting screen, and that screen is not opened here, so no
        // meeting window exists.
        assertNull(MeetingWindow.instance)
    }
}
