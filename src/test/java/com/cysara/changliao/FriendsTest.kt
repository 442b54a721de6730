/*
 * Tests the contacts tab, friend requests, searching users by user code, and the friend and self
 * states of the user detail screen. It extends AppTest and defines its own helpers: peer creates a
 * fresh server account, askToBeFriends sends that account's request by user code, and friend adds
 * the app user accepting the request through ChatRepository. Most tests call registeredUser first,
 * because myCode and the repository calls read the signed-in profile. Server-side checks go
 * through the peers' own API calls.
 */
package com.cysara.changliao

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.api.ServerRule
import app.api.ServerRule.Peer
import app.chat2.ChatRepository
import app.model.UserSummary
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** Contacts, their shortcuts, adding a friend by user code, the user detail and friend requests (on the phone's screen size). */
@Config(qualifiers = "w360dp-h640dp-hdpi")
class FriendsTest : AppTest() {
    /**
     * Builds a new ChatRepository each time the property is read.
     */
    private val repository get() = ChatRepository(app)

    /**
     * The !! fails the test if the profile has no user code.
     */
    private fun myCode() = runBlocking { repository.fetchProfile().getOrThrow().userCode!! }

    /**
     * Each peer is a fresh server account whose username starts with "p".
     */
    private fun peer() = Peer(ServerRule.newUsername("p"))

    private fun Peer.askToBeFriends(code: String) = call("POST", "api/friends", """{"userCode":"$code"}""")

    /** A friend of the signed-in user: the peer asks, the app's user accepts. */
    private fun friend() = peer().also { p ->
        p.askToBeFriends(myCode())
        // single throws unless exactly one request is pending, so friend must not be called while
        // another request is still waiting.
        runBlocking { repository.acceptFriendRequest(repository.listFriendRequests().single().id).getOrThrow() }
    }

    private fun contactsTab(): MainActivity {
        // Clears the auth_flow preferences with commit, which writes them before MainActivity
        // opens.
        app.getSharedPreferences("auth_flow", 0).edit().clear().commit()
        val main = open(MainActivity::class.java)
        main.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.nav_contacts
        // The create-group button being shown is the sign that the contacts tab is on screen.
        waitUntil { main.findViewById<View>(R.id.btnCreateGroup)?.isShown == true }
        return main
    }

    @Test
    fun contactsListFriendsAndTheRequestBadgeFollowsTheEventStream() {
        val me = registeredUser()
        val friend = friend()
        val main = contactsTab()
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { list.row(friend.name) != null }
        assertTrue(list.texts().contains("我的好友"))
        val badge = main.findViewById<TextView>(R.id.requestCount)
        // With no pending request, the request badge starts hidden.
        assertFalse(badge.isShown)
        // the server counts the app's user online (to the friend, in their private room) once its event stream is open
        friend.call("POST", "api/rooms/dm", """{"target":"$me"}""")
        // The friend opens a private room with the app user and waits until the server reports the
        // app user online in it.
        waitUntil { friend.call("GET", "api/rooms").asJsonArray.single().asJsonObject["online"].asBoolean }
        peer().askToBeFriends(myCode())
        // A request from a new peer must then reach the badge as "1" through the event stream.
        waitUntil { badge.isShown && badge.text == "1" }
    }

    @Test
    fun contactShortcutsOpenTheirScreens() {
        registeredUser()
        val main = contactsTab()
        // Pairs each shortcut button with the screen it must start.
        val screens = listOf(R.id.btnNewFriends to FriendRequestsActivity::class.java, R.id.btnGroupRequests to FriendRequestsActivity::class.java,
            R.id.btnGroups to MyGroupsActivity::class.java, R.id.btnSelectContacts to CreateGroupActivity::class.java,
            R.id.btnBlacklist to MeSettingsActivity::class.java, R.id.btnCreateGroup to CreateGroupActivity::class.java)
        // Each tap must start the next intent for the expected activity.
        val started = screens.map { (button, screen) -> main.tap(button); nextStarted().also { assertEquals(screen.name, it.component!!.className) } }
        // The group-requests button reuses the friend-requests screen with type "groups", and the
        // blacklist button opens the settings screen with page "privacy".
        assertEquals("groups", started[1].getStringExtra("type"))
        assertEquals("privacy", started[4].getStringExtra("page"))
    }

    @Test
    fun aUserCodeFindsTheUserWhoseDetailSendsTheFriendRequest() {
        val me = registeredUser()
        val bob = peer()
        val search = open(UserSearchActivity::class.java)
        search.type(R.id.keywordInput, bob.code)
        val list = search.findViewById<RecyclerView>(R.id.searchResultList)
        waitUntil { list.row(bob.name) != null }
        list.row(bob.name)!!.performClick()
        val intent = nextStarted()
        // The clicked result opens the user detail with the searched code as add_target.
        assertEquals(bob.code, intent.getStringExtra("add_target"))
        val detail = open(UserDetailActivity::class.java, intent)
        detail.tap(R.id.button_add_friend)
        waitForToast("已发送好友申请")
        // The request must reach the peer's pending list under the app user's username.
        assertEquals(me, bob.call("GET", "api/friends/requests").asJsonArray.single().asJsonObject["username"].asString)
    }

    @Test
    fun searchChecksTheCodeAndReportsAnUnknownOne() {
        registeredUser()
        val search = open(UserSearchActivity::class.java)
        val result = search.findViewById<TextView>(R.id.resultText)
        // This code gets the 请输入用户编码 prompt, while the code "1000000000" gets the not-found text.
        search.type(R.id.keywordInput, "0123456789")
        waitUntil { result.isShown && result.text == "请输入用户编码" }
        search.type(R.id.keywordInput, "1000000000")
        waitUntil { result.text == "未找到该用户编码" }
        // The repository itself rejects an empty code, with the 10-digit message.
        assertEquals("请输入10位用户编码", runBlocking { repository.addFriend("") }.exceptionOrNull()?.message)
    }

    @Test
    fun userDetailShowsTheFriendStateAndTheSelfState() {
        val me = registeredUser()
        val friend = friend()
        // Opens the detail screen from a UserSummary built only from the name, plus an optional
        // user code.
        fun detail(name: String, code: String?) = open(UserDetailActivity::class.java,
            UserDetailActivity.intent(app, UserSummary(0, null, name, "", name), code, false, 0))
        val screen = detail(friend.name, friend.code)
        val add = screen.findViewById<Button>(R.id.button_add_friend)
        waitUntil { add.text == "已是好友" }
        // For a friend, the add button reads 已是好友 and is disabled, and the chat button is shown.
        assertTrue(!add.isEnabled && screen.findViewById<View>(R.id.chatButton).isShown)
        val self = detail(me, null).findViewById<Button>(R.id.button_add_friend)
        // Opening the user's own detail screen, with no code, shows the self state.
        waitUntil { self.text == "这是你自己" }
    }

    @Test
    fun acceptingMakesBothFriendsAndRejectingLeavesNone() {
        registeredUser()
        val (accepted, rejected) = peer() to peer()
        accepted.askToBeFriends(myCode())
        rejected.askToBeFriends(myCode())
        val screen = open(FriendRequestsActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.requestsRecycler)
        fun answer(name: String, button: String) {
            waitUntil { list.row(name) != null }
            // Clicks the row's button whose text contains the given label.
            list.row(name)!!.findViewWithText(button).performClick()
        }
        answer(accepted.name, "同意")
        waitForToast("已添加 ${accepted.name}")
        answer(rejected.name, "拒绝")
        waitForToast("已拒绝 ${rejected.name}")
        // Once both requests are answered, the list shows its empty text.
        waitUntil { screen.findViewById<TextView>(R.id.emptyView).let { it.isShown && it.text == "暂无好友申请" } }
        assertEquals(listOf(accepted.name), runBlocking { repository.listFriends() }.map { it.username })
        assertEquals(1, accepted.call("GET", "api/friends").asJsonArray.size())
        // The rejected peer must have no friend and no pending request.
        assertEquals(0, rejected.call("GET", "api/friends").asJsonArray.size() + rejected.call("GET", "api/friends/requests").asJsonArray.size())
    }

    /**
     * Collects the views containing the text, ignoring case. first throws if there are none.
     */
    private fun View.findViewWithText(text: String): View {
        val found = ArrayList<View>()
        findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        return found.first()
    }
}
