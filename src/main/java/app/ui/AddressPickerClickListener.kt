/*
 * Turns a tap on one entry of the region-picker dialog into a call to
 * PointsAddressEditActivity.showRegionLevel, passing the captured selection holder, layout, lists,
 * dialog and callback through unchanged.
 */
package app.ui

import android.app.Dialog
import android.view.View
import android.widget.LinearLayout
import com.cysara.changliao.PointsAddressEditActivity
import kotlin.jvm.internal.Ref.IntRef
import org.json.JSONArray

/** 地区选择弹窗的点击监听器：mode 为 0 时以 position 调用，否则以 position - 1 调用 */
class AddressPickerClickListener(
    private val position: Int,
    private val selectedIndex: IntRef,
    private val layout: LinearLayout,
    private val activity: PointsAddressEditActivity,
    private val name: String,
    private val provinces: MutableList<String>,
    private val cities: MutableList<JSONArray>,
    private val dialog: Dialog,
    private val callback: AddressPickerCallback,
    private val mode: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (mode) {
            // The two branches differ only in the index they pass. For example, position 3 gives
            // index 3 when mode is 0, and index 2 for any other mode.
            0 -> PointsAddressEditActivity.showRegionLevel(
                selectedIndex, layout, activity, name,
                provinces, cities, dialog, callback, position
            )
            else -> PointsAddressEditActivity.showRegionLevel(
                selectedIndex, layout, activity, name,
                provinces, cities, dialog, callback, position - 1
            )
        }
    }
}
