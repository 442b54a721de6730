package com.cysara.changliao

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.api.ServerRule
import app.chat2.ChatRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** What the start-path tests share: the server stand-in, a registered account, waiting for the app's work. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() = ServerRule.ensure()

    /** FileProvider keeps its roots in a static map, and each test has its own files and cache folders. */
    @Before
    fun forgetFileProviderRoots() =
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    /** Registers a new account (session stored, as the register screen leaves it) and returns its name. */
    fun registeredUser(): String = ServerRule.newUsername().also { name ->
        runBlocking { ChatRepository(app).register(name, "password1", "8888", "INVITE_REQUIRED").getOrThrow() }
    }

    private val opened = mutableListOf<ActivityController<out Activity>>()

    fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).also { opened += it }.setup().get()

    /**
     * The screens a test opened close as the phone closes them, so none listens on into the next test, and the
     * session ends with its event stream (each test has a new Application; the stream is one per process).
     */
    @After
    fun closeScreens() {
        opened.asReversed().forEach { runCatching { it.pause().stop().destroy() } }
        ChatRepository(app).clearSession()
    }

    /** Runs the main looper (and its clock) until [done] holds, for about 10 s at most. */
    fun waitUntil(done: () -> Boolean) {
        repeat(400) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(25)
        }
        fail("timed out")
    }

    /** The activity the app started next, once it has started one (the system's permission request aside). */
    fun nextStarted(): Intent {
        var next: Intent? = null
        waitUntil {
            next = shadowOf(app).nextStartedActivity
            next != null && next!!.action != PackageManager.ACTION_REQUEST_PERMISSIONS
        }
        return next!!
    }

    /** The class name of the activity the app started next. */
    fun nextScreen(): String = nextStarted().component!!.className

    /** Clicks the item of that title in the shown popup menu, as a finger does. */
    fun tapPopupItem(title: String) {
        fun listIn(v: View): ListView? = v as? ListView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { listIn(g.getChildAt(it)) } }
        val list = listIn(shadowOf(app).latestPopupWindow.contentView)!!
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).title == title }
        list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
    }

    fun dialog() = ShadowDialog.getLatestDialog()

    /** Clicks the positive button of the shown alert (the platform's or appcompat's). */
    fun confirm() = when (val d = dialog()) {
        is android.app.AlertDialog -> d.getButton(DialogInterface.BUTTON_POSITIVE)
        else -> (d as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
    }.performClick()

    /** Chooses the item of a shown list dialog. */
    fun chooseItem(text: String) {
        val list = when (val d = dialog()) { is android.app.AlertDialog -> d.listView; else -> (d as androidx.appcompat.app.AlertDialog).listView }
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == text }
        list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
    }

    fun waitForToast(text: String) = waitUntil { ShadowToast.getTextOfLatestToast() == text }

    /** The texts shown in this view and under it, depth first. */
    fun View.texts(): List<String> = when {
        !isShown -> emptyList()
        this is TextView -> listOf(text.toString())
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    /** The shown list row that has this text. */
    fun RecyclerView.row(text: String): View? = (0 until childCount).map { getChildAt(it) }.firstOrNull { text in it.texts() }

    fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    fun Activity.tap(id: Int) = findViewById<View>(id).performClick()
}

/** Tests whose app user has friends: each friend a new account that asks, accepted by the app's user. */
abstract class FriendsAppTest : AppTest() {
    val repository get() = ChatRepository(app)
    lateinit var me: String

    /** A friend of the app's user (registered with the first friend), signed in as a new account. */
    fun friend(name: String = ServerRule.newUsername("f")): ServerRule.Peer {
        if (!::me.isInitialized) me = registeredUser()
        val code = runBlocking { repository.fetchProfile().getOrThrow().userCode!! }
        return ServerRule.Peer(name).also { p ->
            p.call("POST", "api/friends", """{"userCode":"$code"}""")
            runBlocking { repository.acceptFriendRequest(repository.listFriendRequests().single().id).getOrThrow() }
        }
    }

    /** The friend's private room with the app's user. */
    fun ServerRule.Peer.dm(): String = call("POST", "api/rooms/dm", """{"target":"$me"}""").asJsonObject["room_id"].asString

    /** The room's messages as the friend's phone reads them, the oldest first. */
    fun ServerRule.Peer.messages(room: String) = call("GET", "api/rooms/$room/messages?limit=200").asJsonObject["messages"].asJsonArray.map { it.asJsonObject }

    /** The chat, once it has shown what the server holds. */
    fun loadedChat(room: String, title: String) = open(ChatActivity::class.java, ChatActivity.createIntent(app, room, title)).also { waitUntil { it.messagesLoaded } }
}
