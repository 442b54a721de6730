package app.ui

import com.cysara.changliao.ChatActivity

/**
 * Pulses the alpha of the message row at [position]. Steps chain into each other:
 * 0 -> 3, 1 -> 5, 2 (scroll first) -> 4 -> 6.
 */
class MessageFadeRunnable(
    private val activity: ChatActivity,
    private val position: Int,
    private val step: Int,
) : Runnable {
    override fun run() {
        // Any step outside 0..6 calls highlightMessage instead of animating.
        when (step) {
            // If no holder is bound at position, nothing animates and the chained step never runs.
            0 -> activity.messageRecyclerView.findViewHolderForAdapterPosition(position)?.itemView?.animate()?.alpha(0.45f)?.setDuration(180L)
                ?.withEndAction(MessageFadeRunnable(activity, position, 3))?.start()
            1 -> activity.messageRecyclerView.findViewHolderForAdapterPosition(position)?.itemView?.animate()?.alpha(0.42f)?.setDuration(160L)
                ?.withEndAction(MessageFadeRunnable(activity, position, 5))?.start()
            2 -> {
                // Step 4 is posted 280 ms after the scroll so the fade targets whatever holder is bound
                // then.
                activity.messageRecyclerView.scrollToPosition(position)
                activity.messageRecyclerView.postDelayed(MessageFadeRunnable(activity, position, 4), 280L)
            }
            // Ends a chain at full opacity; nothing further is scheduled.
            3 -> activity.messageRecyclerView.findViewHolderForAdapterPosition(position)?.itemView?.animate()?.alpha(1f)?.setDuration(650L)
                ?.start()
            4 -> activity.messageRecyclerView.findViewHolderForAdapterPosition(position)?.itemView?.animate()?.alpha(0.45f)?.setDuration(180L)
                ?.withEndAction(MessageFadeRunnable(activity, position, 6))?.start()
            5 -> activity.messageRecyclerView.findViewHolderForAdapterPosition(position)?.itemView?.animate()?.alpha(1f)?.setDuration(620L)
                ?.start()
            6 -> activity.messageRecyclerView.findViewHolderForAdapterPosition(position)?.itemView?.animate()?.alpha(1f)?.setDuration(650L)
                ?.start()
            else -> activity.highlightMessage(position)
        }
    }
}
