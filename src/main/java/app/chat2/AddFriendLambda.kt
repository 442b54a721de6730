/*
 * Checks the user code, then sends a friend request, tagged "contact-card" when includeCard is
 * set.
 */
package app.chat2

import app.model.AddFriendRequest

class AddFriendLambda(
    private val repository: ChatRepository,
    private val userCode: String,
    private val includeCard: Boolean,
) {
    suspend operator fun invoke(): Any? {
        // A bad code throws IllegalArgumentException before any request is sent.
        require(USER_CODE_PATTERN.matches(userCode)) { "请输入10位用户编码" }
        val source = if (includeCard) "contact-card" else null
        return repository.api.addFriend(
            request = AddFriendRequest(userCode = userCode),
            source = source,
        )
    }

    private companion object {
        /**
         * Ten digits with no leading zero: 1234567890 matches, 0123456789 fails.
         */
        val USER_CODE_PATTERN = Regex("[1-9][0-9]{9}")
    }
}
