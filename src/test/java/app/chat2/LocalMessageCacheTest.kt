/*
 * Exercises the local message cache in one long test, where each step checks the state the earlier
 * steps left. A session is saved first because the cache is built from these session preferences.
 * Then rooms, messages, receipt statuses, local deletes, pts, drafts, hidden rooms, the
 * older-history flag and batches of server update events are written and read back. All of it runs
 * on the IO dispatcher so that reads come from the database.
 */
package app.chat2

import app.model.MessageItem
import app.model.RoomSummary
import app.model.UpdateEvent
import app.model.UpdateEventData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The Room message cache: rooms, messages, local deletes, receipts, drafts, pts and update batches. */
@RunWith(RobolectricTestRunner::class)
class LocalMessageCacheTest {
    private fun msg(id: String, ts: Long, sender: String = "@bob:x", status: String? = null) =
        MessageItem(eventId = id, roomId = "!r", sender = sender, type = "m.room.message", body = "b$id", msgtype = "m.text",
            mediaUrl = null, replyToEventId = null, replyToBody = null, replyToSender = null, timestamp = ts, receiptStatus = status)

    @Test
    fun roundTrip() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        val prefs = SessionPreferences(app)
        prefs.saveSession("t", "alice", "@alice:x", 1L)
        val cache = LocalMessageCache(app, prefs)
        // Off the main thread the cache answers from the database (on it, from its snapshot).
        withContext(Dispatchers.IO) {
            val room = RoomSummary(roomId = "!r", name = "R", title = "Room", direct = false, otherMemberId = null,
                lastMessageBody = "hi", lastMessageSender = "@bob:x", lastMessageTs = 5L)
            cache.saveRooms(listOf(room))
            assertEquals(listOf(room), cache.getRooms())
            // A message whose id starts with "local-" is not returned by getMessages, so only e1
            // and e2 come back.
            cache.saveMessages("!r", listOf(msg("e1", 1), msg("e2", 2), msg("local-x", 3)))
            assertEquals(listOf("e1", "e2"), cache.getMessages("!r").map { it.eventId })
            cache.saveMessages("!r", listOf(msg("e2", 2, status = "read")))
            // A later save with "delivered" does not overwrite the stored "read" status of e2, as
            // the next assertion checks.
            cache.saveMessages("!r", listOf(msg("e2", 2, status = "delivered")))
            assertEquals("read", cache.getMessages("!r").first { it.eventId == "e2" }.receiptStatus)
            cache.markDeletedLocally("!r", "e1")
            assertTrue(cache.isDeletedLocally("!r", "e1"))
            assertEquals(listOf("e2"), cache.getMessages("!r").map { it.eventId })
            // Once e1 is deleted locally, it stays out even when a later save brings it again.
            cache.saveMessages("!r", listOf(msg("e1", 1)))
            assertEquals(listOf("e2"), cache.getMessages("!r").map { it.eventId })
            // Setting pts to 3 after 5 leaves 5, so the stored value never moves back.
            cache.setPts(5); cache.setPts(3)
            assertEquals(5L, cache.getPtsForAccount())
            cache.setDraft("!r", "draft text")
            assertEquals("draft text", cache.getDraft("!r"))
            // A blank draft reads back as the empty string.
            cache.setDraft("!r", " ")
            assertEquals("", cache.getDraft("!r"))
            cache.hideRoom("!r")
            assertTrue(cache.isHidden("!r"))
            cache.restoreRoom("!r")
            assertFalse(cache.isHidden("!r"))
            // saveLatestMessages adds e3 and e4 after the kept e2 instead of replacing the list.
            cache.saveLatestMessages("!r", listOf(msg("e3", 3), msg("e4", 4)))
            assertEquals(listOf("e2", "e3", "e4"), cache.getMessages("!r").map { it.eventId })
            // After setHasOlder(false), the room has a window flag, but its window is not open.
            cache.setHasOlder("!r", false)
            assertTrue(cache.hasWindowFlag("!r"))
            assertFalse(cache.isWindowOpen("!r"))
            // The batch deletes e3 at pts 6 and adds e5 at pts 7, which leaves e2, e4 and e5.
            cache.applyEventBatch(listOf(UpdateEvent("message_deleted", UpdateEventData("!r", 6, null, "e3")),
                UpdateEvent("message", UpdateEventData("!r", 7, msg("e5", 5), null))))
            assertEquals(listOf("e2", "e4", "e5"), cache.getMessages("!r").map { it.eventId })
            cache.markReadUpTo("!r", "e4")
            // e6 is sent by the session's own user id.
            cache.saveMessages("!r", listOf(msg("e6", 6, sender = "@alice:x")))
            // A history_cleared event empties the room's messages and also clears the last message
            // body of the saved room summary.
            cache.applyEventBatch(listOf(UpdateEvent("history_cleared", UpdateEventData("!r", 8, null, null))))
            assertEquals(emptyList<String>(), cache.getMessages("!r").map { it.eventId })
            assertEquals(null, cache.getRooms().first().lastMessageBody)
        }
    }
}
