package app.chat.ui

import android.view.View
import coil.request.ErrorResult
import coil.request.ImageRequest

/**
 * Hides the letter placeholder once a sender's avatar (1) or a contact card's avatar (0) has
 * loaded, and brings it back when the image fails.
 */
class AvatarLoadListener(
    private val holder: MessageViewHolder,
    private val kind: Int,
) : ImageRequest.Listener {
    override fun onSuccess(request: ImageRequest, result: coil.request.SuccessResult) {
        if (kind == 1) holder.nameText.visibility = View.INVISIBLE
    }

    override fun onError(request: ImageRequest, result: ErrorResult) {
        if (kind == 1) {
            holder.avatarView.visibility = View.GONE
            holder.nameText.visibility = View.VISIBLE
        } else {
            holder.thumbnailView.setImageDrawable(null)
        }
    }
}
