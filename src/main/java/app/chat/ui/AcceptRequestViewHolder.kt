/*
 * Holds the views of one friend-request row, and passes a FriendSummary to the DispatchingFunction
 * given at construction whenever onAcceptClick is called.
 */
package app.chat.ui

import android.view.View
import app.model.FriendSummary
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.chat.DispatchingFunction
import com.google.android.material.button.MaterialButton
import com.cysara.changliao.R

class AcceptRequestViewHolder(
    itemView: View,
    val onAccept: DispatchingFunction
) : RecyclerView.ViewHolder(itemView) {
    /**
     * Each lookup runs once per holder; if an id is missing from the layout, findViewById returns
     * null and construction fails with a NullPointerException.
     */
    val titleText: TextView = itemView.findViewById(R.id.titleText)
    val statusText: TextView = itemView.findViewById(R.id.statusText)
    val acceptButton: MaterialButton = itemView.findViewById(R.id.acceptButton)

    fun onAcceptClick(request: FriendSummary) {
        onAccept.invoke(request)
    }
}
