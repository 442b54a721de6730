package app.model

/** 更新事件的单页结果。 */
data class UpdatesPage(
    val events: List<UpdateEvent> = emptyList(),
    val currentPts: Long = 0,
    /** 是否还有更多页。 */
    val hasMore: Boolean = false,
)
