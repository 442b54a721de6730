package app.ui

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
        var view: ItemAdapter
        val result = activity.repository.loadRoomMedia(activity.roomId, activity.mediaType, 120)
        result.getOrNull()?.let { page ->
            val list = activity.findViewById<RecyclerView>(R.id.rvRoomMediaItems)
            activity.mediaMessages = page.items
            val emptyView = activity.findViewById<TextView>(R.id.tvRoomMediaEmpty)
            // 0 is VISIBLE and 8 is GONE. The empty view shows only for an empty page.
            emptyView.setVisibility(if (page.items.isEmpty()) 0 else 8)
            // Grid for the media types in mediaTypes, plain list otherwise
            if (activity.mediaTypes.contains(activity.mediaType)) {
                list.setLayoutManager(GridLayoutManager(activity, 4))
                view = ItemAdapter(page.items, RoomEventHandler(4, activity))
            } else {
                // Orientation 1 is vertical, not reversed.
                list.setLayoutManager(LinearLayoutManager(activity, 1, false))
                view = ItemAdapter(page.items, DispatchingFunction(11, activity))
            }
            list.setAdapter(view)
        }
        // A failed load leaves the current adapter and mediaMessages unchanged. It only shows a
        // short toast with the error message.
        result.exceptionOrNull()?.let { ex ->
            Toast.makeText(activity, ex.message, 0).show()
        }
    }
}
