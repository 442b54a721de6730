package com.cysara.changliao.data.model

import app.model.DiscoverableGroup

/**
 * One row of the user search screen: a user found by code (result NOT_ADDED, SELF or FRIEND, with
 * user) or a group (result GROUP, with group).
 */
data class SearchResult(
    val result: Int,
    val user: User? = null,
    val group: DiscoverableGroup? = null,
) {
    /** A user found by 10-digit code; roomId is the direct chat when already a friend. */
    data class User(
        val meCode: String,
        val username: String,
        val displayName: String?,
        val avatarUrl: String? = null,
        val roomId: String? = null,
    )

    companion object {
        const val NOT_ADDED = 0
        const val SELF = 1
        const val FRIEND = 2
        const val GROUP = 3
    }
}
