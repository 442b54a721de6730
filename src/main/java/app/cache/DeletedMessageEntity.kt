package app.cache

/**
 * Inserted with INSERT OR REPLACE, so a key conflict replaces the existing row.
 */
data class DeletedMessageEntity(
    val accountKey: String,
    val roomId: String,
    val eventId: String,
)
