package app.ui

import android.app.Dialog
import android.content.DialogInterface
import android.view.KeyEvent
import android.widget.LinearLayout
import com.cysara.changliao.PointsAddressEditActivity
import kotlin.jvm.internal.Ref
import org.json.JSONArray

class PickerKeyListener(
    val levelRef: Ref.IntRef,
    val container: LinearLayout,
    val editActivity: PointsAddressEditActivity,
    val provinces: MutableList<String>,
    val levelItems: MutableList<JSONArray>,
    val dialog: Dialog,
    val callback: AddressPickerCallback
) : DialogInterface.OnKeyListener {

    override fun onKey(dialogInterface: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val level = levelRef
            // Above level 0, back is consumed on both down and up, and one level is removed only
            // on up. At level 0 it returns false, so the dialog handles back itself.
            if (level.element > 0) {
                if (event!!.action == KeyEvent.ACTION_UP) {
                    val title = "\u9009\u62E9\u7701\u4EFD"
                    PointsAddressEditActivity.renderPickerLevel(level, container, editActivity, title, provinces, levelItems, dialog, callback, level.element - 1)
                }
                return true
            }
        }
        return false
    }
}
