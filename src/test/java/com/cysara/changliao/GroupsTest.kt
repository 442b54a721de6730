/*
 * Tests the chat details screen and group features: member rows by role, mute, remarks, shortcuts,
 * shared media, invites, group management, joining by group ID, my groups and contact cards.
 * details opens the chat and taps its title to reach ProfileActivity. menu clicks an item of the
 * details popup by its title, and clickText clicks the nearest clickable ancestor of a text. team
 * creates a "Team" group through the repository, and Peer.profile and Peer.role read the server's
 * view of a room. One test signs the app in as another account and back, using clearSession and
 * login.
 */
package com.cysara.changliao

import android.content.Intent
import android.content.pm.ShortcutManager
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.api.ServerRule
import app.api.ServerRule.Peer
import app.chat2.ChatRepository
import app.model.RoomMediaItem
import app.ui.ItemAdapter
import app.ui.MemberViewHolder
import app.ui.RoomEventHandler
import com.google.gson.JsonObject
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPopupMenu

/** Chat details and groups: the details screen and its rows, group management, joining a group, my groups. */
@Config(qualifiers = "w360dp-h640dp-hdpi")
class GroupsTest : FriendsAppTest() {
    /**
     * Creates a group named "Team" with the given peers as members and returns its room id.
     */
    private fun team(vararg members: Peer) = runBlocking { repository.createGroup("Team", members.map { it.name }).getOrThrow() }.roomId
    /**
     * includeMediaSummary=false makes the server leave the media counts out of the profile it
     * returns.
     */
    private fun Peer.profile(room: String): JsonObject = call("GET", "api/rooms/$room/profile?includeMediaSummary=false").asJsonObject
    /**
     * first throws if the name is not a member of the room.
     */
    private fun Peer.role(room: String, name: String) = profile(room)["members"].asJsonArray.map { it.asJsonObject }.first { it["username"].asString == name }["role"].asString

    private fun details(room: String, title: String): ProfileActivity {
        // Details are reached the way a user reaches them, by tapping the chat title.
        open(ChatActivity::class.java, ChatActivity.createIntent(app, room, title)).tap(R.id.chatTitleText)
        return open(ProfileActivity::class.java, nextStarted())
    }

    private fun ProfileActivity.menu(title: String) {
        tap(R.id.profileMore)
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // Calls the popup's item listener directly with the item whose title matches.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick((0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == title })
    }

    private fun View.withText(text: String): View = ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.first()
    /**
     * Walks up from the first matching view to the first clickable view and clicks it.
     */
    private fun View.clickText(text: String) = generateSequence(withText(text)) { it.parent as? View }.first { it.isClickable }.performClick()

    @Test
    fun detailsShowTheMembersAndTheRowsOfMyRole() {
        val bob = friend()
        val mine = details(team(bob), "Team")
        waitUntil { mine.findViewById<TextView>(R.id.profileStatus).text == "2 位成员" }
        // In a group the app user created, both the invite row and the admin row are shown.
        assertTrue(mine.findViewById<View>(R.id.inviteRow).isShown && mine.findViewById<View>(R.id.adminRow).isShown)
        // In the friend's group, where the app user is only a member, neither row may be shown.
        val theirs = bob.call("POST", "api/rooms/group", """{"name":"Other","members":["$me"]}""").asJsonObject["room_id"].asString
        val member = details(theirs, "Other")
        waitUntil { member.findViewById<TextView>(R.id.profileStatus).text == "2 位成员" }
        assertFalse(member.findViewById<View>(R.id.inviteRow).isShown || member.findViewById<View>(R.id.adminRow).isShown)
    }

    @Test
    fun theMuteSwitchIsKeptByTheServer() {
        val bob = friend()
        val room = bob.dm()
        val screen = details(room, bob.name)
        val switch = screen.findViewById<View>(R.id.notificationSwitch)
        waitUntil { screen.findViewById<TextView>(R.id.notificationState).text == "未开启免打扰" }
        // The click is made while the switch reports itself pressed, and pressed is reset
        // afterwards.
        switch.isPressed = true
        switch.performClick()
        switch.isPressed = false
        waitUntil { runBlocking { repository.listRooms() }.getOrThrow().single().muted }
        val again = details(room, bob.name)
        // Reopening the details must show the switch checked, as read back from the server.
        waitUntil { (again.notificationSwitch).isChecked }
    }

    @Test
    fun aRemarkRenamesTheFriendInContactsAndChats() {
        val bob = friend()
        val room = bob.dm()
        val screen = details(room, bob.name)
        waitUntil { screen.findViewById<TextView>(R.id.profileStatus).text.isNotEmpty() }
        screen.menu("编辑联系人")
        // The remark dialog's field is found by the friend's current name, which it starts with.
        val field = dialog().window!!.decorView.withText(bob.name) as EditText
        field.setText("Bobby")
        confirm()
        waitForToast("联系人备注已同步")
        assertEquals("Bobby", runBlocking { repository.listFriends() }.single().remark)
        // The remark must become the friend's remark in the contact list and also the room's
        // title.
        assertEquals("Bobby", runBlocking { repository.listRooms() }.getOrThrow().single().title)
    }

    @Test
    fun theShortcutOpensThisChatAndTheAvatarGoesToTheGallery() {
        val bob = friend()
        val room = bob.dm()
        val screen = details(room, bob.name)
        waitUntil { screen.findViewById<TextView>(R.id.profileStatus).text.isNotEmpty() }
        // Turns on pinned-shortcut support in the shadow ShortcutManager, so the request can be
        // made.
        shadowOf(app.getSystemService(ShortcutManager::class.java)).setIsRequestPinShortcutSupported(true)
        screen.menu("添加到主屏幕")
        waitForToast("已请求添加到主屏幕")
        val shortcut = app.getSystemService(ShortcutManager::class.java).pinnedShortcuts.single()
        // The single pinned shortcut must open this room through its roomId extra.
        assertEquals(room, shortcut.intent!!.getStringExtra("roomId"))
        screen.menu("保存到相册")
        waitForToast("头像已保存到相册")
    }

    @Test
    fun inviteAddsTheChosenFriends() {
        val (bob, carol) = friend() to friend()
        val room = team(bob)
        val screen = details(room, "Team")
        waitUntil { screen.findViewById<View>(R.id.inviteRow).isShown }
        screen.tap(R.id.inviteRow)
        val chooser = dialog().window!!.decorView
        waitUntil { chooser.texts().contains(carol.name) }
        // Picks only carol in the invite dialog and confirms the choice.
        chooser.clickText(carol.name)
        chooser.findViewById<View>(R.id.inviteConfirmButton).performClick()
        waitForToast("成员已加入群聊")
        // The server's member count grows from 2 to 3.
        assertEquals(3, bob.profile(room)["memberCount"].asInt)
    }

    @Test
    fun sharedMediaListsTheRoomsPictures() {
        val bob = friend()
        val room = bob.dm()
        // The friend posts an image message with a media URL.
        bob.call("POST", "api/rooms/$room/messages", """{"body":"[图片]","msgtype":"m.image","mediaUrl":"http://127.0.0.1:1/a.png"}""")
        val screen = details(room, bob.name)
        waitUntil { screen.findViewById<TextView>(R.id.tvImageCount).text == "1 张图片" }
        screen.findViewById<View>(R.id.imagesRow).performClick()
        // The images row opens the media screen with media_type "images", and some list on it must
        // hold exactly 1 item.
        val media = open(RoomMediaActivity::class.java, nextStarted().also { assertEquals("images", it.getStringExtra("media_type")) })
        waitUntil { media.window.decorView.lists().any { it.adapter?.itemCount == 1 } }
    }

    /** A videos tile bound again to a clip with its own thumbnail no longer answers to the first clip's late one. */
    @Test
    fun aMediaTileBoundAgainForgetsTheClipItShowed() {
        // The first clip has no thumbnail and the second has its own.
        val clips = listOf(RoomMediaItem(mediaUrl = "http://127.0.0.1:1/a.mp4", msgtype = "m.video"),
            RoomMediaItem(mediaUrl = "http://127.0.0.1:1/b.mp4", thumbnailUrl = "http://127.0.0.1:1/b.jpg", msgtype = "m.video"))
        val adapter = ItemAdapter(clips, RoomEventHandler(4, null))
        val tile = adapter.onCreateViewHolder(FrameLayout(app), 0) as MemberViewHolder
        adapter.onBindViewHolder(tile, 0)
        // Binds the same tile to the first clip and then to the second.
        adapter.onBindViewHolder(tile, 1)
        assertEquals(null, tile.iconView.tag)
    }

    /**
     * Collects RecyclerViews depth first. A RecyclerView's own children are not searched.
     */
    private fun View.lists(): List<RecyclerView> =
        if (this is RecyclerView) listOf(this) else (this as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).lists() } }.orEmpty()

    @Test
    fun theOwnerManagesAdminsMuteAllAndOwnership() {
        val bob = friend()
        val room = team(bob)
        val screen = details(room, "Team")
        waitUntil { screen.findViewById<View>(R.id.adminRow).isShown }
        screen.tap(R.id.adminRow)
        val manage = open(GroupManageActivity::class.java, nextStarted())
        val root = manage.window.decorView
        waitUntil { root.texts().contains("设为管理员") }
        root.clickText("设为管理员")
        confirm()
        waitForToast("已设为管理员")
        // Making the friend an admin changes his role on the server to ADMIN.
        assertEquals("ADMIN", bob.role(room, bob.name))
        root.clickText("全员禁言")
        confirm()
        // Turning on 全员禁言 must set allMuted in the room's profile.
        waitUntil { runBlocking { repository.getRoomProfile(room, false) }.getOrThrow().allMuted }
        val carol = friend()
        runBlocking { repository.inviteMembers(room, listOf(carol.name)).getOrThrow() }
        // A newly invited member's message is refused with ALL_MUTED, and the same member's invite
        // attempt gets a 403.
        assertTrue(runCatching { carol.call("POST", "api/rooms/$room/messages", """{"body":"hi"}""") }.exceptionOrNull()!!.message!!.contains("ALL_MUTED"))
        assertTrue(runCatching { carol.call("POST", "api/rooms/$room/invite", """{"members":["$me"]}""") }.exceptionOrNull()!!.message!!.contains("403"))
        root.clickText("转让群主  ›")
        val picker = open(GroupOwnerPickerActivity::class.java, nextStarted())
        fun bobsRow() = picker.window.decorView.lists().firstNotNullOfOrNull { it.row(bob.name) }
        waitUntil { bobsRow() != null }
        // Choosing the friend as the new owner makes him OWNER and leaves the app user as ADMIN.
        bobsRow()!!.withText("选择").performClick()
        confirm()
        waitForToast("群主已转让")
        assertEquals("OWNER", bob.role(room, bob.name))
        assertEquals("ADMIN", bob.role(room, me))
    }

    @Test
    fun theGroupQrShowsTheGroupId() {
        val bob = friend()
        val room = team(bob)
        val screen = details(room, "Team")
        waitUntil { screen.findViewById<View>(R.id.adminRow).isShown }
        screen.menu("群 ID / 群二维码")
        val qr = open(MyQrActivity::class.java, nextStarted())
        val groupId = bob.profile(room)["groupId"].asString
        // The QR screen must show the group's ID, as the server reports it, after the 群 ID： label.
        waitUntil { qr.findViewById<TextView>(R.id.qrCodeText).text == "群 ID：$groupId" }
    }

    @Test
    fun aGroupFoundByItsIdTakesTheApplicationAndItsManagersDecide() {
        val bob = friend()
        val room = team(bob)
        val groupId = bob.profile(room)["groupId"].asString
        val (dave, erin) = Peer(ServerRule.newUsername("d")) to Peer(ServerRule.newUsername("e"))
        // erin applies to join directly through the API, before the app changes accounts.
        erin.call("POST", "api/rooms/$room/join-requests", """{"message":""}""")
        // Signs the app out and back in as dave, who has no tie to the group.
        ChatRepository(app).clearSession()
        runBlocking { repository.login(dave.name, "password1", null).getOrThrow() }
        val search = open(UserSearchActivity::class.java)
        val result = search.findViewById<TextView>(R.id.resultText)
        search.type(R.id.keywordInput, "G0000000000")
        // An ID that matches no group shows the not-found text.
        waitUntil { result.isShown && result.text == "未找到群聊，请确认完整群 ID" }
        search.type(R.id.keywordInput, groupId)
        val list = search.findViewById<RecyclerView>(R.id.searchResultList)
        waitUntil { list.row("Team") != null }
        list.row("Team")!!.performClick()
        // Clicking the found group sends dave's join request.
        waitForToast("已发送入群申请")

        ChatRepository(app).clearSession()
        // Back as the group's creator to decide on the requests.
        runBlocking { repository.login(me, "password1", null).getOrThrow() }
        // The requests screen opened with type "groups" lists join requests rather than friend
        // requests.
        val requests = open(FriendRequestsActivity::class.java, android.content.Intent(app, FriendRequestsActivity::class.java).putExtra("type", "groups"))
        val rows = requests.findViewById<RecyclerView>(R.id.requestsRecycler)
        waitUntil { rows.row(dave.name) != null && rows.row(erin.name) != null }
        rows.row(dave.name)!!.withText("同意").performClick()
        waitForToast("已同意入群申请")
        // After the approval, dave's row leaves the list and erin's stays.
        waitUntil { rows.row(erin.name) != null && rows.row(dave.name) == null }
        rows.row(erin.name)!!.withText("拒绝").performClick()
        waitForToast("已拒绝入群申请")
        val members = bob.profile(room)["members"].asJsonArray.map { it.asJsonObject["username"].asString }
        // Only the approved applicant becomes a member on the server.
        assertTrue(dave.name in members && erin.name !in members)
    }

    @Test
    fun myGroupsListsMyGroupsAndOpensOne() {
        val bob = friend()
        val empty = open(MyGroupsActivity::class.java)
        // With no groups yet, the screen shows its empty text.
        waitUntil { empty.window.decorView.texts().contains("还没有加入任何群组") }
        val room = team(bob)
        val screen = open(MyGroupsActivity::class.java)
        waitUntil { screen.window.decorView.texts().contains("Team") }
        screen.window.decorView.clickText("Team")
        // Clicking the group must open its chat with the same roomId.
        assertEquals(room, nextStarted().getStringExtra("roomId"))
    }

    @Test
    fun aUsersCardIsSharedFromTheirDetailIntoAPickedChat() {
        val bob = friend()
        val carol = friend()
        val room = carol.dm()
        val bobId = bob.call("GET", "api/auth/me").asJsonObject["id"].asLong
        // Opens the friend's detail screen from its user_id and username extras.
        val detail = open(UserDetailActivity::class.java, Intent(app, UserDetailActivity::class.java).putExtra("user_id", bobId).putExtra("username", bob.name))
        // The button_send_gift button opens a dialog for choosing the chat to share the card into.
        detail.tap(R.id.button_send_gift)
        waitUntil { dialog()?.isShowing == true }
        chooseItem(carol.name)
        waitForToast("名片已分享")
        val card = carol.messages(room).last()
        // The shared card must arrive as an m.contact message carrying the shared user's id and
        // username.
        assertEquals(listOf("m.contact", bobId.toString(), bob.name), listOf("msgtype", "contactUserId", "contactUsername").map { card[it].asString })
    }

    @Test
    fun aContactCardAndASendersNameOpenTheirUsersDetail() {
        val bob = friend()
        val carol = friend()
        val room = team(bob)
        bob.call("POST", "api/rooms/$room/messages",
            """{"body":"[名片]","msgtype":"m.contact","contactUsername":"${carol.name}","contactDisplayName":"${carol.name}"}""")
        val chat = open(ChatActivity::class.java, ChatActivity.createIntent(app, room, "Team"))
        // Waits for the card's row and for the chat's room profile to be loaded.
        waitUntil { chat.messageRecyclerView.row(carol.name) != null && chat.roomProfile != null }
        chat.messageRecyclerView.row(carol.name)!!.findViewById<View>(R.id.bubbleView).performClick()
        // Tapping the card's bubble opens the detail screen of the user on the card.
        assertEquals(carol.name, nextStarted().getStringExtra("username"))
        chat.messageRecyclerView.row(carol.name)!!.findViewById<View>(R.id.nameText).performClick()
        waitUntil { dialog()?.isShowing == true }
        chooseItem("查看资料")
        // Tapping the sender's name opens a dialog whose 查看资料 item opens the sender's detail
        // screen.
        assertEquals(bob.name, nextStarted().getStringExtra("username"))
    }
}
