package app.cache

import androidx.room.Entity

// A named flag per account, holding an optional text and number value.
@Entity(tableName = "cache_flags", primaryKeys = ["accountKey", "flag"])
data class CacheFlagEntity(
    val accountKey: String,
    val flag: String,
    val text: String? = null,
    val number: Long? = null,
)
