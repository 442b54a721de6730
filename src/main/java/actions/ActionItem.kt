package actions

/** A tappable entry whose click runs [onClick] (app.ui.listeners.ClickListener kind 18). */
class ActionItem(val onClick: () -> Unit)
