/*
 * Implements many small one-argument functions in a single class, chosen by the kind passed at
 * construction. Each kind casts the argument to the type it expects. A wrong argument type throws
 * ClassCastException. Kinds cover name masking, message and room field checks, byte-to-hex
 * formatting and timing logs.
 */
package app.camera

import android.util.Log
import app.chat.ui.ChatUtils
import app.model.ListItem
import app.model.MessageItem
import app.model.RoomSummary
import java.util.concurrent.ConcurrentHashMap

class SwitchFunction1(val kind: Int) : (Any?) -> Any? {
    override fun invoke(arg: Any?): Any? {
        when (kind) {
            21 -> {
                val str = arg as String
                // Counting code points rather than chars keeps a surrogate pair together as one
                // visible character.
                val codePoints = str.codePoints().toArray()
                val masked: String

                // Names that already contain a mask are returned unchanged
                if (str.contains('*')) return str

                // Keep only the first and last code point, mask the rest
                masked = if (codePoints.size <= 1) {
                    "*"
                } else {
                    if (codePoints.size == 2) {
                        val part1 = String(codePoints, 0, 1)
                        part1 + "*"
                    } else {
                        val lastIndex = codePoints.size - 1
                        val part1 = String(codePoints, 0, 1)
                        val part2 = "*".repeat(codePoints.size - 2)
                        val part3 = String(codePoints, lastIndex, 1)
                        part1 + part2 + part3
                    }
                }

                return masked
            }
            20 -> return (arg as MessageItem).eventId
            19 -> return (arg as MessageItem).receiptStatus == "read"
            18 -> {
                val mediaUrl = (arg as MessageItem).mediaUrl

                // Both null and blank URLs come back as null, so callers only need a null check.
                return if (mediaUrl != null && !mediaUrl.isBlank()) mediaUrl else null
            }
            17 -> return (arg as MessageItem).msgtype == "m.audio"
            16 -> {
                // A Byte argument is formatted as its unsigned value in two lowercase hex digits,
                // so 10 gives "0a" and -1 gives "ff". Kind 15 does the same.
                return String.format("%02x", arg as Byte)
            }
            15 -> {
                return String.format("%02x", arg as Byte)
            }
            14 -> {
                // The argument becomes the log message, and Unit is returned because the result is
                // never a value.
                Log.i("MediaUploadTiming", arg as String)
                return Unit
            }
            5 -> return Unit
            7 -> return (arg as String).startsWith("a=fingerprint:")
            6 -> return ConcurrentHashMap.newKeySet<String>()
            4 -> {
                val room = arg as RoomSummary

                // Title order: room.title unless it is blank or starts with "!",
                // then a non-blank name, then roomId, which is never null here.
                val title = room.title.let {
                    if (it != null && !it.isBlank() && !it.startsWith("!")) {
                        it
                    } else {
                        room.name.takeIf { it != null && !it.isBlank() }
                    }
                } ?: room.roomId


                // An empty or missing last message shows the fixed group-chat label instead.
                val preview = room.lastMessageBody?.let { if (!it.isBlank()) it else "群聊" } ?: "群聊"
                // The avatar color comes from the title chosen above, so a room keeps its color
                // while its title stays the same.
                val avatarColor = ChatUtils.avatarColor(title)

                return ListItem.ContactItem(room.roomId, title, preview, avatarColor, true)
            }
            3 -> return (arg as RoomSummary).let { !it.direct && !it.archived }
            else -> return Unit
        }
    }

}
