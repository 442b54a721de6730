/*
 * Posts one messaging-style notification per room for an incoming message. The title is the
 * sender's display name, or else the room's title or name, or else a fixed fallback string. A
 * cached rendering of the app icon serves as both the large icon and the person's icon. A stored
 * preference picks the sounding or the silent channel. roomId's hash is both the PendingIntent
 * request code and the notification id, so a newer message in the same room replaces the older
 * notification.
 */
package app.notify

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat
import app.chat2.ChatRepository
import app.model.MessageItem
import com.cysara.changliao.ChatActivity
import com.cysara.changliao.R

object MessageNotifier {

    suspend fun notify(message: MessageItem, context: Context, roomId: String, body: String) {
        val sender = message.senderName?.takeIf { it.isNotBlank() && it != message.sender }
            // Skip names that are only a raw user id or an "@user:server" handle
            ?.takeIf { name ->
                val idLike = name.length >= 16 &&
                    name.all { it.isLetterOrDigit() || it == '-' || it == '_' }
                // A name counts as an id if it has 16 or more characters that are all letters,
                // digits, '-' or '_', or if it starts with '@' and contains ':'. Either case falls
                // through to the room lookup.
                !idLike && !(name.startsWith("@") && name.contains(':'))
            }
            ?: run {
                // The room list is loaded on every call. If the load fails, or the room has no
                // non-blank title or name, the fallback string is used.
                ChatRepository(context).getRooms().getOrNull()
                    ?.firstOrNull { it.roomId == roomId }
                    ?.let { it.title?.takeIf { t -> t.isNotBlank() } ?: it.name?.takeIf { n -> n.isNotBlank() } }
            } ?: "\u65b0\u6d88\u606f"

        // A message without a timestamp is shown at the time of posting. The person key prefers
        // senderUserId over sender.
        val ts = message.timestamp ?: System.currentTimeMillis()
        val personKey = message.senderUserId ?: message.sender

        val tapIntent = ChatActivity.getCallingIntent(
            context,
            roomId, sender, 0, null
        ).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same
        // request code, so a tap opens the intent built for the latest message.
        val tapPending = PendingIntent.getActivity(
            context, roomId.hashCode(), tapIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Cached 128x128 rendering of the app icon
        val iconBitmap = NotificationChannels.appIcon ?: run {
            // On first use, the icon is drawn into a 128x128 ARGB bitmap and stored in
            // NotificationChannels.appIcon for later calls.
            val appIcon = context.packageManager.getApplicationIcon(context.packageName)
            val bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888)
            appIcon.setBounds(0, 0, 128, 128)
            appIcon.draw(Canvas(bitmap))
            NotificationChannels.appIcon = bitmap
            bitmap
        }
        val senderIcon = IconCompat.createWithBitmap(iconBitmap)

        val person = Person.Builder().apply {
            setName(sender)
            setIcon(senderIcon)
            setKey(personKey)
        }.build()

        // Sound defaults to on when the preference was never written. With sound off, the
        // notification gets low priority and is marked silent.
        val soundOn = context.getSharedPreferences("im_me_prefs", Context.MODE_PRIVATE)
            .getBoolean("notify_sound", true)
        val channel = if (soundOn) NotificationChannels.IM_MESSAGES else NotificationChannels.IM_SILENT

        val builder = NotificationCompat.Builder(context, channel).apply {
            setSmallIcon(R.drawable.ic_stat_msg)
            setContentTitle(sender)
            setContentText(body)
        }
        builder.setLargeIcon(iconBitmap)

        // Style has a member named apply(builder), so the scope function would not be reached.
        val style = NotificationCompat.MessagingStyle(person)
            .setConversationTitle(sender)
            .addMessage(NotificationCompat.MessagingStyle.Message(body, ts, person))

        builder.setStyle(style)
            .setAutoCancel(true)
            .setPriority(if (soundOn) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(tapPending)
            .apply {
                if (!soundOn) setSilent(true)
            }

        val notification = builder.build()

        try {
            // If notify throws SecurityException, for example when notification permission is
            // missing, the exception is swallowed and nothing is shown.
            NotificationManagerCompat.from(context).notify(roomId.hashCode(), notification)
        } catch (_: SecurityException) {}
    }
}
