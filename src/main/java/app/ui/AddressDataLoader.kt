/*
 * Loads region data on the IO dispatcher, caches it on the activity, then hands it to the picker
 * callback; any failure shows a retry message instead.
 */
package app.ui

import com.cysara.changliao.PointsAddressEditActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

class AddressDataLoader(
    private val activity: PointsAddressEditActivity,
    private val callback: AddressPickerCallback,
) : SuspendFunction<Unit> {
    override suspend fun run() {
        runCatching {
            // A result that is not a JSONArray fails the cast inside runCatching, so it counts as
            // a load error.
            withContext(Dispatchers.IO) { RegionDataLoader(activity).run() } as JSONArray
        }.apply {
            onSuccess {
                activity.regionData = it
                callback.invoke(it)
            }
            if (exceptionOrNull() != null) {
                activity.showLoadError("地区数据加载失败，请检查网络后点击重试")
            }
        }
    }
}
