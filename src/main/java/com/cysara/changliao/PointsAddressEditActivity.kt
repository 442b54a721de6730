/*
 * A form that creates or edits one shipping address in AddressStore. An addressId extra that
 * matches a stored entry switches it to edit mode, with prefilled fields and a delete link. The
 * region comes from a bottom dialog that walks province, city and district in a JSON tree;
 * loadRegionData fetches that tree on first use and regionData keeps it. The choice is held in
 * region until save. Saving checks receiver, region and detail, then passes the raw addressId to
 * store.save and closes the screen.
 */
package com.cysara.changliao

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.store.AddressStore
import app.ui.BaseScreenActivity
import app.ui.loadRegionData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import org.json.JSONArray

class PointsAddressEditActivity : BaseScreenActivity() {

    /**
     * Stays null until the first picker open loads it; later opens reuse it, and a failed load
     * leaves it null so the next tap tries again.
     */
    var regionData: JSONArray? = null
    /**
     * Holds the joined picker result such as "P / C / D"; the picker writes it and the save check
     * reads it, so a blank value blocks saving.
     */
    var region: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val store = AddressStore(this)
        val addressId = intent.getStringExtra("addressId")
        // A missing or unmatched id yields null, which means create mode.
        val existingAddress = store.addresses().find { it.optString("id") == addressId }

        buildScreen(if (existingAddress == null) "新增收货地址" else "编辑收货地址")

        val card = createCard()
        val receiverInput = addFormField(card, "收货人", existingAddress?.optString("receiver").orEmpty()).apply { hint = "请输入收货人姓名" }
        val phoneInput = addFormField(card, "手机号码", existingAddress?.optString("phone").orEmpty()).apply {
            hint = "请输入联系电话"
            inputType = InputType.TYPE_CLASS_PHONE
        }

        region = existingAddress?.optString("region").orEmpty()
        card.addView(createTextView("所在地区", 13f, -0x888278))
        val regionPicker = createTextView(
            if (region.isBlank()) "请选择省 / 市 / 区  ›" else region,
            16f
        )
        card.addView(regionPicker)
        regionPicker.setOnClickListener { showRegionPicker(regionPicker) }

        // Prefers the stored detail; an empty detail falls back to the address field, then to an
        // empty string.
        val detailInput = addFormField(card, "详细地址", existingAddress?.optString("detail")?.ifEmpty { null } ?: existingAddress?.optString("address") ?: "").apply {
            hint = "街道、楼栋、门牌号"
            setSingleLine(false)
            minLines = 2
        }
        addToContent(card)

        val defaultCard = createCard()
        val defaultSwitch = Switch(this).apply {
            text = "设为默认收货地址"
            // For a new address the switch starts checked only when no address is stored yet.
            isChecked = existingAddress?.optBoolean("default") ?: store.addresses().isEmpty()
            textSize = 15f
        }
        defaultCard.addView(defaultSwitch)
        addToContent(defaultCard)

        addToContent(createButton("保存并使用") {
            val receiver = receiverInput.text.toString().trim()
            val phone = phoneInput.text.toString().trim()
            val detail = detailInput.text.toString().trim()
            if (receiver.isBlank()) {
                Toast.makeText(this, "请输入收货人", Toast.LENGTH_SHORT).show()
                // The checks stop at the first failure with one toast each; phone is not checked,
                // so it may be saved empty.
                return@createButton Unit
            }
            if (region.isBlank()) {
                Toast.makeText(this, "请选择所在地区", Toast.LENGTH_SHORT).show()
                return@createButton Unit
            }
            if (detail.isBlank()) {
                Toast.makeText(this, "请输入详细地址", Toast.LENGTH_SHORT).show()
                return@createButton Unit
            }

            // addressId goes through as received, so it is null for a new address.
            store.save(addressId, receiver, phone, region, detail, defaultSwitch.isChecked)
            finish()
        })

        if (existingAddress != null) {
            addToContent(createTextView("删除地址", 15f, buttonColor).apply {
                gravity = Gravity.CENTER
                setOnClickListener {
                    // This link exists only when existingAddress was found, which needs a non-null
                    // addressId, so the !! holds here.
                    store.delete(addressId!!)
                    finish()
                }
            })
        }
    }

    /**
     * Adds a small grey label, then a borderless single-line EditText across the card's width, and
     * returns the field so callers can set its hint or input type.
     */
    fun addFormField(card: LinearLayout, label: String, value: String): EditText {
        card.addView(createTextView(label, 13f, -0x888278))
        return EditText(this).apply {
            setSingleLine()
            textSize = 16f
            setText(value)
            background = null
            setPadding(0, dpToPx(6), 0, dpToPx(14))
        }.also { card.addView(it, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)) }
    }

    /**
     * showToast and showLoadError both route to showMessage; dp and backgroundDrawable also just
     * forward, and the companion renderer calls dp on the activity it receives.
     */
    fun showToast(message: String) = showMessage(message)

    fun showLoadError(message: String) = showMessage(message)

    fun dp(value: Int): Int = dpToPx(value)

    fun backgroundDrawable(color: Int) = createRoundedBackground(color)

    // Province / city / district picker shown as a bottom dialog, one level at a time. The region
    // data is loaded (and cached in filesDir) on first use.
    private fun showRegionPicker(selectedView: TextView) {
        // Without cached data, this shows a loading message and loads on the IO dispatcher.
        // runCatching turns any exception into null. On success it calls itself again to open the
        // dialog; on failure it only shows a message.
        val provinces = regionData ?: run {
            showMessage("正在加载省市区…")
            lifecycleScope.launch {
                regionData = runCatching { withContext(Dispatchers.IO) { loadRegionData(this@PointsAddressEditActivity) } }.getOrNull()
                if (regionData == null) showLoadError("地区数据加载失败，请检查网络后点击重试") else showRegionPicker(selectedView)
            }
            // Returns at once; the dialog opens from the coroutine once the data is in.
            return
        }
        val provinceTitle = "选择省份"
        var currentLevel = 0
        // selection[i] is the name picked at level i and levels[i] is the array listed at level i,
        // starting with the provinces; both are trimmed when the user goes back and picks again.
        val selection = mutableListOf<String>()
        val levels = mutableListOf(provinces)
        val dialog = Dialog(this)
        val container = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.WHITE) }
        val onRegionPicked: (String) -> Unit = { picked ->
            region = picked
            selectedView.text = picked
        }

        // Rebuilds the whole dialog content for one level; the back link, breadcrumbs and rows
        // call it again with another level instead of stacking views.
        fun showRegionLevel(level: Int) {
            currentLevel = level
            container.removeAllViews()

            val header = LinearLayout(this)
            if (level > 0) {
                header.addView(createTextView("‹ 返回上一级", 14f, buttonColor).apply {
                    setPadding(0, dpToPx(12), dpToPx(16), dpToPx(12))
                    setOnClickListener { showRegionLevel(level - 1) }
                })
            }
            header.addView(createTextView(when (level) {
                0 -> provinceTitle
                1 -> "选择城市"
                else -> "选择区县"
            }, 19f), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            header.addView(createTextView("关闭", 14f).apply {
                setOnClickListener { dialog.dismiss() }
            })
            container.addView(header)

            // Add breadcrumbs
            val highlight = buttonColor
            val breadcrumb = LinearLayout(this)
            breadcrumb.addView(createTextView("省份", 13f, highlight).apply {
                setOnClickListener { showRegionLevel(0) }
            })
            // Crumb i jumps back to level i; at level 2 after picking P then C, the row shows the
            // provinces crumb, then P, then C.
            for (i in 0 until level) {
                breadcrumb.addView(createTextView("  /  " + selection[i], 13f, highlight).apply {
                    setOnClickListener { showRegionLevel(i) }
                })
            }
            container.addView(HorizontalScrollView(this).apply { addView(breadcrumb) })

            // Add region items
            val listContainer = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            val regionItems = levels[level]
            for (i in 0 until regionItems.length()) {
                val item = regionItems.getJSONObject(i)
                val text = createTextView(item.getString("name"), 16f).apply {
                    minHeight = dpToPx(48)
                    // Highlights the row matching the earlier pick at this level, so going back
                    // shows what was chosen.
                    if (selection.getOrNull(level) == item.getString("name")) setTextColor(highlight)
                    setOnClickListener {
                        // Drops picks at this level and deeper before adding the new one; at level
                        // 1 with picks P, C, D, tapping C2 leaves P, C2.
                        while (selection.size > level) selection.removeAt(selection.lastIndex)
                        selection.add(item.getString("name"))
                        val children = item.optJSONArray("children")
                        // Goes deeper only below the district level and only when the entry has a
                        // non-empty children array; otherwise the entry ends the choice, so a
                        // province without children yields just its own name.
                        if (level < 2 && children != null && children.length() > 0) {
                            // Removes stale deeper arrays so levels[level + 1] becomes this
                            // entry's children.
                            while (levels.size > level + 1) levels.removeAt(levels.lastIndex)
                            levels.add(children)
                            showRegionLevel(level + 1)
                        } else {
                            // Joins with " / ": province P, city C and district D give "P / C /
                            // D".
                            onRegionPicked(selection.joinToString(" / "))
                            dialog.dismiss()
                        }
                    }
                }
                listContainer.addView(text)
            }
            // The fixed 360dp height keeps the bottom dialog from growing with long lists; the
            // ScrollView scrolls inside it.
            container.addView(ScrollView(this).apply { addView(listContainer) }, LinearLayout.LayoutParams(MATCH_PARENT, dpToPx(360)))
        }

        showRegionLevel(0)
        dialog.setContentView(container)
        // The window spans the full width and sits at the bottom of the screen.
        dialog.window?.setLayout(MATCH_PARENT, WRAP_CONTENT)
        dialog.window?.setGravity(Gravity.BOTTOM)
        dialog.show()
    }

    companion object {
        const val DEFAULT_INDEX = 0

        /**
         * Renders level `index` of the bottom region picker into container: a title row (back to
         * the previous level above 0), the names chosen so far, and the entries of levels[index].
         * Picking an entry with children opens the next level; a leaf (or the district level)
         * passes "province / city / district" to onPicked and closes the dialog.
         */
        @JvmStatic
        fun renderPickerLevel(
            level: Ref.IntRef, container: LinearLayout, activity: PointsAddressEditActivity, title: String,
            selected: MutableList<String>, levels: MutableList<JSONArray>, dialog: Dialog, onPicked: Function1<*, *>, index: Int,
        ) {
            // level is a shared IntRef, so the caller can read which level is showing after each
            // render.
            level.element = index
            container.removeAllViews()
            val header = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
            if (index > 0) {
                header.addView(activity.createTextView("‹ 返回上一级", 14f, activity.buttonColor).apply {
                    setPadding(0, activity.dp(12), activity.dp(16), activity.dp(12))
                    setOnClickListener { renderPickerLevel(level, container, activity, title, selected, levels, dialog, onPicked, index - 1) }
                })
            }
            header.addView(activity.createTextView(when (index) {
                0 -> title
                1 -> "选择城市"
                else -> "选择区县"
            }, 19f), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            header.addView(activity.createTextView("关闭", 14f).apply { setOnClickListener { dialog.dismiss() } })
            container.addView(header)
            // Unlike the local picker, the path here is one line with no tap targets, such as "P /
            // C" at index 2.
            if (index > 0) container.addView(activity.createTextView(selected.take(index).joinToString(" / "), 13f, activity.buttonColor))
            val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            val items = levels[index]
            for (i in 0 until items.length()) {
                val item = items.getJSONObject(i)
                val name = item.getString("name")
                list.addView(activity.createTextView(name, 16f).apply {
                    minHeight = activity.dp(48)
                    if (selected.getOrNull(index) == name) setTextColor(activity.buttonColor)
                    setOnClickListener {
                        // Same trimming as in the local picker: picks at index and deeper are
                        // replaced by the new name.
                        while (selected.size > index) selected.removeAt(selected.lastIndex)
                        selected.add(name)
                        val children = item.optJSONArray("children")
                        if (index < 2 && children != null && children.length() > 0) {
                            while (levels.size > index + 1) levels.removeAt(levels.lastIndex)
                            levels.add(children)
                            renderPickerLevel(level, container, activity, title, selected, levels, dialog, onPicked, index + 1)
                        } else {
                            // onPicked arrives with erased types; the cast lets it be called with
                            // the joined string.
                            @Suppress("UNCHECKED_CAST")
                            (onPicked as (Any?) -> Any?).invoke(selected.joinToString(" / "))
                            dialog.dismiss()
                        }
                    }
                })
            }
            container.addView(ScrollView(activity).apply { addView(list) }, LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(360)))
        }

        /** renderPickerLevel as the picker's back key and row listeners call it. */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun showRegionLevel(
            level: Ref.IntRef, container: LinearLayout, activity: PointsAddressEditActivity, title: String,
            selected: List<*>, levels: List<*>, dialog: Dialog, onPicked: Function1<*, *>, index: Int,
        ) = renderPickerLevel(level, container, activity, title, selected as MutableList<String>, levels as MutableList<JSONArray>, dialog, onPicked, index)

        /** renderPickerLevel as an option's click calls it. */
        @JvmStatic
        fun onRegionOptionClick(
            level: Ref.IntRef, container: LinearLayout, activity: PointsAddressEditActivity, title: String,
            selected: List<*>, levels: List<*>, dialog: Dialog, onPicked: Function1<*, *>, index: Int,
        ) = showRegionLevel(level, container, activity, title, selected, levels, dialog, onPicked, index)
    }
}
