/*
 * Wraps a single non-null remark string; equality compares only that text.
 */
package app.model

data class FriendRemarkRequest(
    val remark: String
)
