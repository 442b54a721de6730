package app.ui

import app.model.MessageItem
import app.model.RoomSummary

/**
 * The list orders in one comparator; kind picks the element type:
 * 4 messages, oldest first (no timestamp counts as 0, equal times keep event id order);
 * 7 rooms, most recent activity first, then by title.
 */
class MessageComparator(private val kind: Int) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = when (kind) {
        7 -> {
            val x = a as RoomSummary
            val y = b as RoomSummary
            compareValuesBy(y, x) { it.lastMessageTs ?: 0L }.takeIf { it != 0 }
                ?: compareValues(x.title ?: x.name ?: x.roomId, y.title ?: y.name ?: y.roomId)
        }
        else -> {
            val x = a as MessageItem
            val y = b as MessageItem
            compareValuesBy(x, y, { it.timestamp ?: 0L }, { it.eventId })
        }
    }
}
