/*
 * Loads one page of media messages for the activity's room and media type, stores them in
 * mediaMessages, shows or hides the empty view and installs a new adapter. A failure shows its
 * message in a toast instead.
 */
package app.ui

import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.DispatchingFunction
import com.cysara.changliao.R
import com.cysara.changliao.RoomMediaActivity
import kotlinx.coroutines.CoroutineScope

class RoomMediaLoader(private val activity: RoomMediaActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        var adapter: ItemAdapter
        // The Result holds either a page or an exception, so exactly one of the two branches below
        // runs.
        val result = activity.repository.loadRoomMedia(activity.roomId, activity.mediaType, 120)
        result.getOrNull()?.let { page ->
            val list = activity.findViewById<RecyclerView>(R.id.rvRoomMediaItems)
            activity.mediaMessages = page.items
            val emptyView = activity.findViewById<TextView>(R.id.tvRoomMediaEmpty)
            // The empty view shows only for an empty page.
            emptyView.setVisibility(if (page.items.isEmpty()) View.VISIBLE else View.GONE)
            // Grid for the media types in mediaTypes, plain list otherwise
            if (activity.mediaTypes.contains(activity.mediaType)) {
                // Grid rows use RoomEventHandler with code 4, while list rows below use
                // DispatchingFunction with code 11.
                list.setLayoutManager(GridLayoutManager(activity, 4))
                adapter = ItemAdapter(page.items, RoomEventHandler(4, activity))
            } else {
                list.setLayoutManager(LinearLayoutManager(activity, RecyclerView.VERTICAL, false))
                adapter = ItemAdapter(page.items, DispatchingFunction(11, activity))
            }
            // Each successful load sets a new adapter and layout manager rather than updating the
            // existing ones.
            list.setAdapter(adapter)
        }
        result.exceptionOrNull()?.let { ex ->
            Toast.makeText(activity, ex.message, Toast.LENGTH_SHORT).show()
        }
    }
}
