/*
 * Lets the user pick a shipping address from AddressStore. loadAddresses rebuilds the whole list
 * on every onResume and after each default change, so edits made in PointsAddressEditActivity show
 * up on return. Tapping a card selects that address in the store and closes the screen. The row's
 * toggle changes the default. The edit link and the trailing button open the form, with or without
 * an addressId.
 */
package com.cysara.changliao

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import app.store.AddressStore
import app.ui.BaseScreenActivity
import org.json.JSONObject

class PointsAddressActivity : BaseScreenActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        buildScreen("选择收货地址")
    }

    override fun onResume() {
        super.onResume()
        loadAddresses()
    }

    fun loadAddresses() {
        // Clearing first keeps repeated calls from stacking duplicate cards.
        contentLayout.removeAllViews()
        val store = AddressStore(this)
        // The default address comes first, then the rest newest first by updatedAt; missing fields
        // count as false or 0, so a default with updatedAt 5 sorts above a non-default with 9.
        val sortedAddresses = store.addresses().sortedWith(compareByDescending<JSONObject> { it.optBoolean("default") }
            .thenByDescending { it.optLong("updatedAt") })

        // An empty store still falls through to the new-address button added below.
        if (sortedAddresses.isEmpty()) {
            addToContent(createTextView("还没有收货地址，添加一个吧", 16f))
        }

        sortedAddresses.forEach { address ->
            val card = createCard()
            // Receiver and phone
            card.addView(createTextView(address.optString("receiver") + "    " + address.optString("phone"), 17f))

            // Address
            card.addView(createTextView(address.optString("address"), 14f, -0x99948b))

            // Actions: Set default and Edit
            card.setOnClickListener {
                store.select(address.optString("id"))
                finish()
            }

            val actionRow = LinearLayout(this)
            val toggleDefault = createTextView(
                if (address.optBoolean("default")) "● 默认地址" else "○ 设为默认",
                13f,
                buttonColor
            ).apply {
                setOnClickListener {
                    // Reloading redraws every row so each marker reflects the store's new state.
                    store.setDefault(address.optString("id"))
                    loadAddresses()
                }
            }
            actionRow.addView(toggleDefault, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

            val editButton = createTextView("编辑  ›", 14f).apply {
                setPadding(dpToPx(16), dpToPx(8), 0, dpToPx(8))
                setOnClickListener {
                    // Passing the id makes the form open in edit mode with this address prefilled.
                    startActivity(Intent(this@PointsAddressActivity, PointsAddressEditActivity::class.java).putExtra("addressId", address.optString("id")))
                }
            }
            actionRow.addView(editButton)

            card.addView(actionRow)
            addToContent(card)
        }

        addToContent(createButton("＋ 新增收货地址") {
            startActivity(Intent(this, PointsAddressEditActivity::class.java))
        })
    }
}
