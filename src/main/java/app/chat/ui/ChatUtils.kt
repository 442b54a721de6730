/*
 * Small helpers for chat rows: a fixed avatar color per name, an HH:mm clock string for a
 * millisecond timestamp, and a short sender name cut from a sender id.
 */
package app.chat.ui

import com.cysara.changliao.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ChatUtils {
    private val avatarColors = listOf(
        R.color.avatar_1,
        R.color.avatar_2,
        R.color.avatar_3,
        R.color.avatar_4,
        R.color.avatar_5,
        R.color.avatar_6,
    )
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    fun avatarColor(name: String): Int {
        // Masking off the sign bit keeps a negative hashCode from giving a negative index, so a
        // given name maps to the same one of the six colors on every call.
        return avatarColors[(name.hashCode() and 0x7FFFFFFF) % avatarColors.size]
    }

    fun formatTime(timestamp: Long?): String {
        if (timestamp == null || timestamp <= 0L) return ""
        return timeFormat.format(Date(timestamp))
    }

    fun extractSenderName(sender: String?): String? {
        if (sender == null) return null
        if (sender.isBlank()) return null
        var result: String? = sender
        if (sender.startsWith("@")) {
            result = sender
            if (sender.contains(":")) {
                // For "@bob:host" this yields "bob"; an id without a leading "@", or with "@" but
                // no colon, comes back unchanged.
                result = sender.substring(1, sender.indexOf(':'))
            }
        }
        return result
    }
}
