/*
 * Immutable bundle of one account's cached rooms, drafts, hidden ids and pts value.
 */
package app.chat2

import app.model.RoomSummary

data class CacheSnapshot(
    val account: String,
    val rooms: List<RoomSummary>,
    val drafts: Map<String, String>,
    val hidden: Set<String>,
    val pts: Long
)
