package app.model

/**
 * Being sealed, a when over ListItem is exhaustive with ContactItem and SectionItem.
 */
sealed class ListItem {
    data class ContactItem(
        val id: String,
        val name: String,
        val status: String,
        val avatarColor: Int,
        val isGroup: Boolean = false,
        val accountCancelled: Boolean = false
    ) : ListItem()

    data class SectionItem(val title: String) : ListItem()
}
