/*
 * Loads the user's groups and fills the activity's list. On success the groups are filtered,
 * sorted and mapped to ListItem entries, and statusText is shown only when none remain. On failure
 * a toast shows the message or a fallback. The loading bar is hidden in both cases.
 */
package app.ui

import android.view.View
import android.widget.Toast
import app.camera.SwitchFunction1
import app.model.ListItem
import com.cysara.changliao.MyGroupsActivity

class MyGroupsLoader(
    private val activity: MyGroupsActivity
) {
    suspend fun load() {
        val result = activity.repository.getMyGroups()
        if (result.isSuccess) {
            val listItems = result.getOrThrow().asSequence()
                .filter { SwitchFunction1(3)(it) as Boolean }
                .sortedWith(MessageComparator(7))
                .map { SwitchFunction1(4)(it) as ListItem }
                .toList()
            activity.adapter.setItems(listItems)
            activity.statusText.visibility = if (listItems.isEmpty()) View.VISIBLE else View.GONE
        }

        result.fold(
            onSuccess = {
            },
            onFailure = {
                Toast.makeText(activity, it.message ?: "群组加载失败", Toast.LENGTH_SHORT).show()
            }
        )

        activity.loadingBar.visibility = View.GONE
    }
}
