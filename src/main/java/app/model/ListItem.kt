package app.model

/**
 * Being sealed, a when over ListItem is exhaustive with Contact and Section.
 */
sealed class ListItem {
    data class Contact(
        val id: String,
        val name: String,
        val status: String,
        val avatarColor: Int,
        val isGroup: Boolean = false,
        val accountCancelled: Boolean = false
    ) : ListItem()

    data class Section(val title: String) : ListItem()
}
