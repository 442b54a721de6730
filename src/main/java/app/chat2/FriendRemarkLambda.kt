package app.chat2

import app.model.FriendRemarkRequest

/**
 * Suspend block that sends the remark, trimmed of surrounding whitespace, for [userId].
 */
class FriendRemarkLambda(
    val userId: Long,
    val repository: ChatRepository,
    val remark: String,
) : suspend () -> Unit {

    /**
     * The remark is trimmed on each call, so a blank remark is sent as an empty string.
     */
    override suspend fun invoke() {
        repository.scope.updateFriendRemark(
            userId = userId,
            request = FriendRemarkRequest(remark = remark.trim())
        )
    }
}
