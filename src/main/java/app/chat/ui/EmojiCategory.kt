package app.chat.ui

/** 一个表情分类 */
data class EmojiCategory(
    val id: String = "",
    val icon: String = "",
    val title: String = "",
    val emojis: List<String> = emptyList()
)
