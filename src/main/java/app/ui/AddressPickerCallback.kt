/*
 * Drives a bottom-sheet region picker for the address edit screen in one of two roles, chosen by
 * mode. In mode 0 it receives the province array, builds the dialog, and hands rendering to
 * renderPickerLevel and key handling to PickerKeyListener. Both share the same level counter,
 * selected names and expanded levels. Mode 1 is the callback they are given, and it stores the
 * finished region.
 */
package app.ui

import android.app.Dialog
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.cysara.changliao.PointsAddressEditActivity
import kotlin.jvm.internal.Ref
import org.json.JSONArray

/**
 * 通用选择器回调，通过 mode 区分：
 * mode 0: 收到省份数据 → 弹出底部地区选择对话框
 * mode 1: 选择完成 → 填充 region 字段并显示
 */
class AddressPickerCallback(
    private val mode: Int,
    private val activity: PointsAddressEditActivity,
    private val valueView: TextView,
) : (Any?) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(arg1: Any?) {
        when (mode) {
            0 -> {
                // Throws ClassCastException if mode 0 is given anything other than a JSONArray.
                val provinceItem = arg1 as JSONArray
                // The final choice flows back through this same class in its writing role.
                val onPicked = AddressPickerCallback(1, activity, valueView)
                val dialog = Dialog(activity)
                val layout = LinearLayout(activity)
                layout.orientation = LinearLayout.VERTICAL
                layout.setPadding(activity.dp(20), activity.dp(12), activity.dp(20), activity.dp(20))
                layout.background = activity.backgroundDrawable(Color.WHITE)
                // 已展开的各级数据，首级为省份
                val levels = mutableListOf(provinceItem)
                // 已选中的各级名称
                val selected = emptyList<String>().toMutableList()
                // A mutable holder lets the renderer and the key listener read and move the same
                // current level.
                val level = Ref.IntRef()
                PointsAddressEditActivity.renderPickerLevel(
                    level,
                    layout,
                    activity,
                    "选择省份",
                    selected,
                    levels,
                    dialog,
                    onPicked,
                    0,
                )
                // The key listener gets the same shared objects as the first render, so key
                // handling acts on the picker's current state.
                dialog.setOnKeyListener(PickerKeyListener(level, layout, activity, selected, levels, dialog, onPicked))
                dialog.setContentView(layout)
                val window = dialog.window
                if (window != null) {
                    window.setBackgroundDrawableResource(android.R.color.transparent)
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    window.setGravity(Gravity.BOTTOM)
                }
                dialog.show()
                // The full-width layout is applied again after show(), once the window is on
                // screen.
                dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            else -> {
                // Any mode other than 0 lands here and expects a String.
                val regionText = arg1 as String
                activity.region = regionText
                // The region is stored on the activity and shown with a trailing arrow, so "A B"
                // appears as "A B  ›".
                valueView.text = "$regionText  ›"
            }
        }
    }
}
