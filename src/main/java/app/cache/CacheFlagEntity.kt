package app.cache

// A named flag per account, holding an optional text and number value.
data class CacheFlagEntity(
    val accountKey: String,
    val flag: String,
    val text: String? = null,
    val number: Long? = null,
)
