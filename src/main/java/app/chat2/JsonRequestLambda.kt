package app.chat2

import com.google.gson.JsonObject as t_2

/**
 * Suspend block that sends a meeting action with its JSON payload.
 */
class JsonRequestLambda(
    val owner: ChatRepository,
    val firstValue: String,
    val jsonValue: t_2,
) : suspend () -> Any? {

    override suspend fun invoke(): Any? {
        // Forwards both values unchanged and returns the untyped result.
        return owner.scope.handleMeetingAction(firstValue, jsonValue)
    }
}
