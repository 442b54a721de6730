/*
 * Wraps the single MessageItem returned after a message is sent.
 */
package app.model

data class SendMessageResponse(val message: MessageItem)
