package app.ui

import com.cysara.changliao.ForwardPickerActivity

/**
 * Reports a forward-target row's checkbox to the picker: invoked as (item, checked), where item is
 * the row's roomId or its ForwardTarget. The room is added to or removed from the picker's
 * selection, which the isSelected function (DispatchingFunction 5) reads back on bind.
 */
class ForwardTargetToggleListener(private val activity: ForwardPickerActivity) : (Any?, Boolean) -> Unit {
    override fun invoke(item: Any?, checked: Boolean) {
        val roomId = if (item is ForwardTarget) item.roomId else item as String
        if (checked) activity.selectedItems += roomId else activity.selectedItems -= roomId
        activity.updateConfirmButton()
    }
}
