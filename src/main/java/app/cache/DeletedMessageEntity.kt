/*
 * A row of deleted_messages recording one event id per account and room.
 */
package app.cache

import androidx.room.Entity

@Entity(tableName = "deleted_messages", primaryKeys = ["accountKey", "roomId", "eventId"])
data class DeletedMessageEntity(
    val accountKey: String,
    val roomId: String,
    val eventId: String,
)
