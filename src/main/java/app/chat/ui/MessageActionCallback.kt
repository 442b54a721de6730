package app.chat.ui

/** One entry of the message action popup; ActionClickListener 20–24 dismiss the popup, then run it. */
fun interface MessageActionCallback {
    fun invoke()
}
