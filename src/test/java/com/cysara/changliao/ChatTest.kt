/*
 * Tests the conversation list, the chat screen and its message actions against a friend account
 * that acts only through the server's endpoints. Peer.send posts messages as the friend.
 * ChatActivity.send waits until the chat has loaded before typing and sending, and messageMenu
 * long-presses a message and clicks an item in the resulting popup window. Most tests check both
 * the UI (rows, toasts, adapter contents) and the server's state through the repository or the
 * friend's view. Several of these checks show that an action changes only this phone's view. The
 * class runs at a fixed phone screen size set through its @Config qualifiers.
 */
package com.cysara.changliao

import android.content.ClipboardManager
import android.view.View
import android.widget.CheckBox
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.api.ServerRule
import app.api.ServerRule.Peer
import app.chat2.ChatRepository
import app.chat2.executeWithAuthCheck
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonObject
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** Conversations and the chat screen, against a friend who acts through the server's own endpoints. */
@Config(qualifiers = "w360dp-h640dp-hdpi")
class ChatTest : FriendsAppTest() {
    /**
     * The body is placed into the JSON without escaping, so only text without quotes or
     * backslashes is sent intact. The returned message object supplies the eventId that later
     * tests pin or recall.
     */
    private fun Peer.send(room: String, body: String): JsonObject =
        call("POST", "api/rooms/$room/messages", """{"body":"$body"}""").asJsonObject["message"].asJsonObject

    /**
     * Opens the chat through its own createIntent, with the room id and the title the screen
     * should show.
     */
    private fun chat(room: String, title: String) = open(ChatActivity::class.java, ChatActivity.createIntent(app, room, title))
    private val ChatActivity.list get() = messageRecyclerView

    /** Sends as a user does, once the chat has shown its messages. */
    private fun ChatActivity.send(text: String) {
        // Waiting for messagesLoaded keeps the send on the normal path. The failed-send test below
        // shows that text sent before the messages load goes out at once.
        waitUntil { messagesLoaded }
        type(R.id.messageInput, text)
        tap(R.id.sendButton)
    }

    /** Long-presses the message row with this text and taps the popup's item. */
    private fun ChatActivity.messageMenu(text: String, item: Int) {
        // row may return null until the adapter has bound the message, so the lookup is repeated
        // inside waitUntil first.
        waitUntil { list.row(text) != null }
        // Starts from the first view whose text contains the message text.
        var v: View = list.row(text)!!.findViewsWithText(text)
        // Climbs parents until it reaches a view that handles long clicks. The cast throws if the
        // view root is reached without finding one.
        while (!v.isLongClickable) v = v.parent as View
        v.performLongClick()
        // The message menu is a popup window, not a PopupMenu, so the item is found by id in the
        // latest popup window's content view and clicked there.
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(item).performClick()
    }

    /**
     * FIND_VIEWS_WITH_TEXT matches views whose text contains the string, ignoring case. first
     * throws if nothing matches.
     */
    private fun View.findViewsWithText(text: String): View = ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.first()


    @Test
    fun creatingAGroupChecksItsFieldsThenOpensTheGroupsChat() {
        val bob = friend()
        val screen = open(CreateGroupActivity::class.java)
        // Checks the validation order: an empty name is reported first, then a group with no
        // members selected.
        screen.tap(R.id.createButton)
        waitForToast("请输入群聊名称。")
        screen.type(R.id.groupNameInput, "Team")
        screen.tap(R.id.createButton)
        waitForToast("请选择至少一位成员。")
        // The friend's checkbox only exists once the contact list has loaded.
        waitUntil { screen.window.decorView.texts().contains(bob.name) }
        (screen.window.decorView.findViewsWithText(bob.name) as CheckBox).performClick()
        screen.tap(R.id.createButton)
        val chat = nextStarted()
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals("Team", chat.getStringExtra("title"))
        // The new group must also appear in the friend's room list under the same roomId that the
        // chat intent carries.
        assertTrue(bob.call("GET", "api/rooms").asJsonArray.any { it.asJsonObject["roomId"].asString == chat.getStringExtra("roomId") })
    }

    @Test
    fun aContactOpensTheSamePrivateChatEveryTime() {
        val bob = friend()
        val main = open(MainActivity::class.java)
        main.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.nav_contacts
        fun row() = main.findViewById<RecyclerView?>(R.id.recyclerView)?.row(bob.name)
        // Opens the contact twice. Each round waits for the row, clicks it and takes roomId from
        // the started intent.
        val rooms = (1..2).map {
            waitUntil { row() != null }
            row()!!.performClick()
            nextStarted().also { assertEquals(bob.name, it.getStringExtra("title")) }.getStringExtra("roomId")
        }
        assertEquals(rooms[0], rooms[1])
        // Both opens must give the same room, and it must be the private room the friend gets from
        // dm.
        assertEquals(rooms[0], bob.dm())
    }

    @Test
    fun theListShowsEachRoomsPreviewAndUnreadCountAndReadingClearsIt() {
        val bob = friend()
        val room = bob.dm()
        bob.send(room, "hello")
        val main = open(MainActivity::class.java)
        val nav = main.findViewById<BottomNavigationView>(R.id.bottomNavigation)
        val list = main.findViewById<RecyclerView>(R.id.conversationRecycler)
        // The room's row must show the preview "hello" and the unread count "1", and the chats tab
        // badge must show 1.
        waitUntil { list.row(bob.name)?.texts()?.containsAll(listOf("hello", "1")) == true }
        waitUntil { nav.getBadge(R.id.nav_chats)?.number == 1 }
        list.row(bob.name)!!.performClick()
        val open = nextStarted()
        assertEquals(room, open.getStringExtra("roomId"))
        // The unread count travels to the chat as the unread_count extra.
        assertEquals(1, open.getIntExtra("unread_count", 0))
        open(ChatActivity::class.java, open)
        // Opening the chat must clear the server's unread count. single also requires that the
        // user has exactly one room.
        waitUntil { runBlocking { repository.listRooms() }.getOrThrow().single().unreadCount == 0 }
    }

    @Test
    fun theRowMenuArchivesAndDeletesOnThisPhoneOnly() {
        val bob = friend()
        val room = bob.dm()
        bob.send(room, "hello")
        val main = open(MainActivity::class.java)
        val list = main.findViewById<RecyclerView>(R.id.conversationRecycler)
        // Long-presses the friend's row and calls the popup's item listener directly with the item
        // whose title matches.
        fun choose(title: String) {
            waitUntil { list.row(bob.name) != null }
            list.row(bob.name)!!.performLongClick()
            val popup = ShadowPopupMenu.getLatestPopupMenu()
            val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == title }
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
        }
        choose("归档对话")
        // Archiving replaces the friend's row with an 已归档消息 entry, and the server marks the room
        // archived.
        waitUntil { list.row("已归档消息") != null && list.row(bob.name) == null }
        waitUntil { runBlocking { repository.listRooms() }.getOrThrow().single().archived }
        // Opening that entry shows the archived rooms, where the same menu offers 取消归档. Tapping
        // 返回全部消息 goes back to the full list.
        list.row("已归档消息")!!.performClick()
        choose("取消归档")
        waitUntil { runBlocking { repository.listRooms() }.getOrThrow().single().archived.not() }
        list.row("返回全部消息")!!.performClick()
        choose("删除会话")
        confirm()
        waitForToast("会话已删除")
        waitUntil { list.row(bob.name) == null }
        // After deleting the conversation the friend still sees the message, so the deletion
        // applies only to this phone.
        assertEquals(listOf("hello"), bob.messages(room).map { it["body"].asString })
    }

    @Test
    fun aChatShowsBothSidesLiveAndLoadsOlderHistoryOnScrollingUp() {
        val bob = friend()
        val room = bob.dm()
        // Ninety messages are more than the chat's first page, which must hold the latest 80.
        repeat(90) { bob.send(room, "m$it") }
        val chat = chat(room, bob.name)
        // Right after opening, either the messages are already loaded or the skeleton placeholder
        // is visible.
        assertTrue(chat.messagesLoaded || chat.messageSkeleton.isShown) // the placeholder while it loads
        waitUntil { chat.adapter.itemCount == 80 }
        assertFalse(chat.messageSkeleton.isShown)
        chat.list.smoothScrollToPosition(0)
        // Scrolling to the top must load the remaining 10 older messages, so m0 comes first and
        // the count reaches 90.
        waitUntil { chat.adapter.itemCount == 90 && chat.adapter.messages.first().body == "m0" }
        // Scrolls back to the newest message before sending.
        chat.list.scrollToPosition(89)
        chat.send("mine")
        bob.send(room, "live")
        // Both the app user's own message and the friend's live one must be appended, in that
        // order, at the end of the list.
        waitUntil { chat.adapter.messages.takeLast(2).map { it.body } == listOf("mine", "live") }
    }

    @Test
    fun theEmojiPanelListsTheAssetsEmojiAndATapInsertsAtTheCursor() {
        val bob = friend()
        val chat = chat(bob.dm(), bob.name)
        // Sets the input to "ab" with the cursor between the two letters.
        chat.findViewById<TextView>(R.id.messageInput).let { it.text = "ab"; (it as android.widget.EditText).setSelection(1) }
        chat.tap(R.id.emojiButton)
        val grid = chat.findViewById<View>(R.id.emojiGrid)
        // The emoji grid must show exactly 18 texts.
        assertEquals(18, grid.texts().size)
        grid.findViewsWithText("🔥").performClick()
        // The picked emoji is inserted at the cursor, not appended at the end.
        assertEquals("a🔥b", chat.findViewById<TextView>(R.id.messageInput).text.toString())
    }

    @Test
    fun blankTextSendsNothingAndAFailedSendIsRetriedByATap() {
        val bob = friend()
        val room = bob.dm()
        val chat = chat(room, bob.name)
        chat.type(R.id.messageInput, "   ")
        // Calls sendMessage directly with whitespace-only text. The chat stays empty and the
        // friend receives nothing.
        chat.sendMessage()
        waitUntil { chat.findViewById<View>(R.id.chatEmptyText).isShown }
        assertEquals(0, bob.messages(room).size)

        // Renames the app user on the server with the app's own token, so the chat can only learn
        // the new name from the server.
        ServerRule.call("PUT", "api/auth/me", repository.prefs.token, """{"displayName":"Zed"}""")
        // Opens a room id that the server does not have, so sending there fails.
        val lost = chat("!missing:changliao.local", "x")
        waitUntil { lost.ownName == "Zed" }
        lost.type(R.id.messageInput, "lost") // the room's messages never load: sent at once
        lost.tap(R.id.sendButton)
        waitUntil { lost.list.row("⚠ 发送失败，点击重试") != null }
        // The failed row's name view shows only the first letter of the user's own new name.
        assertEquals("Z", lost.list.row("⚠ 发送失败，点击重试")!!.findViewById<TextView>(R.id.nameText).text) // my name's letter
        // Counts the toasts already shown, so the tap must raise a new toast while the failed row
        // stays in the list.
        val shown = ShadowToast.shownToastCount()
        // Clicks the parent of the failure text, which is the view that handles the retry tap.
        lost.list.row("⚠ 发送失败，点击重试")!!.findViewsWithText("⚠ 发送失败，点击重试").let { (it.parent as View).performClick() }
        waitUntil { ShadowToast.shownToastCount() > shown && lost.list.row("⚠ 发送失败，点击重试") != null }
    }

    @Test
    fun aMentionPickedInAGroupTravelsWithTheMessage() {
        val bob = friend()
        // The group is created through the repository, with the friend as its only other member.
        val group = runBlocking { repository.createGroup("Team", listOf(bob.name)).getOrThrow() }.roomId
        val chat = chat(group, "Team")
        // The mention picker is only offered once the chat has its mention candidates.
        waitUntil { chat.mentionCandidates != null }
        // Appending "hi @" (not setting the text) is what starts MentionPickerActivity.
        chat.findViewById<TextView>(R.id.messageInput).let { it.text = ""; it.append("hi @") }
        val pick = nextStarted()
        assertEquals(MentionPickerActivity::class.java.name, pick.component!!.className)
        val picker = open(MentionPickerActivity::class.java, pick)
        waitUntil { picker.window.decorView.texts().contains(bob.name) }
        // Climbs from the friend's name to the first clickable ancestor and clicks it.
        picker.window.decorView.findViewsWithText(bob.name).let { v -> generateSequence(v) { it.parent as? View }.first { it.isClickable }.performClick() }
        // Hands the picker's result back to the chat by hand, because Robolectric does not deliver
        // it on its own.
        shadowOf(chat).receiveResult(pick, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        // The picked name replaces the bare @ and is followed by one space.
        assertEquals("hi @${bob.name} ", chat.findViewById<TextView>(R.id.messageInput).text.toString())
        chat.tap(R.id.sendButton)
        // The server must flag the group as mentioned in the friend's room list.
        waitUntil { bob.call("GET", "api/rooms").asJsonArray.single().asJsonObject["mentioned"].asBoolean }
    }

    @Test
    fun theMessageMenuCopiesQuotesRecallsAndDeletesOnlyHere() {
        val bob = friend()
        val room = bob.dm()
        val chat = chat(room, bob.name)
        chat.send("one")
        chat.messageMenu("one", R.id.action_copy)
        waitForToast("已复制")
        // Copy must put the message text into the system clipboard as the first clip item.
        assertEquals("one", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        chat.messageMenu("one", R.id.action_quote)
        assertTrue(chat.findViewById<TextView>(R.id.quotePreviewText).text.endsWith("one"))
        chat.send("reply")
        // A reply sent while quoting must reach the server with replyToBody "one". A null JSON
        // value is skipped rather than read.
        waitUntil { bob.messages(room).any { it["replyToBody"]?.takeIf { v -> !v.isJsonNull }?.asString == "one" } }
        chat.messageMenu("one", R.id.action_recall)
        confirm()
        waitUntil { chat.list.row("你撤回了一条消息") != null }
        // After the recall, the server's first message is an m.notice, and the chat shows the
        // recalled notice row.
        assertEquals("m.notice", bob.messages(room).first()["msgtype"].asString)
        chat.messageMenu("reply", R.id.action_delete)
        confirm()
        waitForToast("已从此移动端删除")
        // Deleting the reply removes its row here, while the server still holds both messages.
        assertTrue(chat.list.row("reply") == null && bob.messages(room).size == 2)
    }

    @Test
    fun recallIsOfferedForOwnRecentMessagesOnlyAndTheServerRefusesOthers() {
        val bob = friend()
        val room = bob.dm()
        val theirs = bob.send(room, "theirs")["eventId"].asString
        val chat = chat(room, bob.name)
        waitUntil { chat.list.row("theirs") != null }
        val holder = chat.list.getChildViewHolder(chat.list.row("theirs")!!) as app.chat.ui.MessageViewHolder
        val item = chat.adapter.messages.single()
        // A message from the friend never offers recall.
        assertFalse(holder.canRecall(item))
        // Makes a copy of the item that looks like the user's own, by setting the sender to the
        // user's matrixUserId and clearing senderUserId.
        val mine = item.copy(sender = repository.prefs.matrixUserId!!, senderUserId = null)
        assertTrue(holder.canRecall(mine.copy(timestamp = System.currentTimeMillis())))
        // The user's own message offers recall when it is new, but not when it is 3 minutes old.
        assertFalse(holder.canRecall(mine.copy(timestamp = System.currentTimeMillis() - 3 * 60_000)))
        // Calls the recall API directly for the friend's message. The server refuses with an error
        // message that the test checks.
        val refused = runBlocking { repository.executeWithAuthCheck { repository.api.recallMessage(room, theirs) } }
        assertEquals("只能撤回自己发送的消息", refused.exceptionOrNull()?.message)
    }

    @Test
    fun forwardingOffersMyOtherChatsAndSendsToEachChosen() {
        val bob = friend()
        val room = bob.dm()
        val group = runBlocking { repository.createGroup("Team", listOf(bob.name)).getOrThrow() }.roomId
        val chat = chat(room, bob.name)
        chat.send("fwd")
        chat.messageMenu("fwd", R.id.action_forward)
        val picker = open(ForwardPickerActivity::class.java, nextStarted())
        val targets = picker.findViewById<RecyclerView>(R.id.recycler)
        waitUntil { targets.row("Team") != null }
        // The picker must list exactly one target: the group, not the chat the message came from.
        assertEquals(1, targets.childCount)
        targets.row("Team")!!.findViewsWithText("Team").performClick()
        picker.tap(R.id.confirmButton)
        // Forwarding to the one chosen chat shows a toast counting 1 and appends "fwd" as the
        // group's last message.
        waitForToast("已转发 1 个会话")
        assertEquals("fwd", bob.messages(group).last()["body"].asString)
    }

    @Test
    fun pinsShowInTheBarAndClearingHistoryEmptiesOnlyMyView() {
        val bob = friend()
        val room = bob.dm()
        val pinned = bob.send(room, "pin me")["eventId"].asString
        val chat = chat(room, bob.name)
        val bar = chat.findViewById<TextView>(R.id.pinnedMessagesBar)
        waitUntil { chat.list.row("pin me") != null }
        // The pin is made by the friend on the server, and the bar must pick it up while the chat
        // is open.
        bob.call("POST", "api/rooms/$room/messages/$pinned/pin")
        waitUntil { bar.isShown && bar.text.contains("pin me") }
        // Unpinning from the app hides the bar again.
        chat.togglePin(chat.adapter.messages.single())
        waitForToast("已取消置顶")
        waitUntil { !bar.isShown }
        chat.clearHistory()
        confirm()
        waitForToast("历史消息已清空")
        assertEquals(0, chat.adapter.itemCount)
        // Clearing history empties the adapter and the repository's latest page, while the friend
        // still has the message.
        assertEquals(0, runBlocking { repository.loadLatest(room, 50, null) }.getOrThrow().messages.size)
        assertEquals(1, bob.messages(room).size)
    }
}
