package app.ui

/** Marker for the events of a chat session (StartedEvent). */
interface ChatContext
