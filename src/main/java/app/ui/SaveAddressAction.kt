/*
 * Validates the address form, then inserts or replaces one JSON address in the address store,
 * marks it as selected and closes the editor. When the new entry is default, the flag is cleared
 * on all others, and at least one entry stays default. Every path returns Unit, and invalid input
 * shows a toast instead.
 */
package app.ui

import android.widget.EditText
import android.widget.Switch
import app.store.AddressStore
import com.cysara.changliao.PointsAddressEditActivity
import java.util.UUID
import org.json.JSONObject

class SaveAddressAction(
    @JvmField val receiver: EditText,
    @JvmField val phone: EditText,
    @JvmField val detail: EditText,
    @JvmField val activity: PointsAddressEditActivity,
    @JvmField val addressStore: AddressStore,
    @JvmField val addressId: String?,
    @JvmField val isDefault: Switch
) : Function0<Any> {
    override fun invoke(): Any {
        val receiverText = receiver.text
        // All four fields must be non-blank, and the region comes from the activity rather than an
        // EditText.
        return if (receiverText.isNotBlank() && phone.text.isNotBlank() && detail.text.isNotBlank() && activity.region.isNotBlank()) {
            // The phone is checked after trimming and must be 6 to 20 characters of digits,
            // spaces, '+', '(', ')' or '-'; "+86 (10) 1234" passes and "12ab34" fails.
            if (!Regex("[+0-9 ()-]{6,20}").matches(phone.text.toString().trim())) {
                activity.showToast("请输入有效联系电话")
                return Unit
            }
            val addresses = addressStore.loadAddresses()
            val id =
                addressId ?: UUID.randomUUID().toString()
            val address = JSONObject()
                .put("id", id)
                .put(
                    "receiver",
                    receiver.text.toString().trim())
                .put("phone", phone.text.toString().trim())
                .put("region", activity.region)
                .put("detail", detail.text.toString().trim())
                .put("address", "${activity.region} ${detail.text.toString().trim()}")
                .put("default", isDefault.isChecked || addresses.isEmpty())
            // Drops any stored entry with the same id, so an edit replaces it instead of
            // duplicating it.
            addresses.removeAll { item ->
                item.optString("id") == id
            }
            if (address.optBoolean("default")) {
                addresses.forEach { item ->
                    item.put("default", false)
                }
            }
            addresses.add(address)
            // If nothing is default now (for example, the old default was edited with the switch
            // off), the first entry becomes default; the list is non-empty because of the add
            // above.
            if (addresses.none { item -> item.optBoolean("default") }) {
                addresses.first().put("default", true)
            }
            addressStore.saveAddresses(addresses)
            // Stores the id as the selected address; apply() writes in the background.
            addressStore.prefs.edit().putString("selected", id)
                .apply()
            activity.finish()
            return Unit
        } else {
            activity.showToast("请填写完整收货信息并选择省市区")
            return Unit
        }
    }
}
