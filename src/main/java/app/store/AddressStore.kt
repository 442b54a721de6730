package app.store

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * The shipping addresses of the points mall, kept on the device as a JSON array in the
 * preferences "points_addresses". Each address: id, receiver, phone, region, detail, address
 * (region + detail), default, updatedAt. "selected" holds the id chosen for the next order.
 */
class AddressStore(context: Context) {
    val prefs: SharedPreferences = context.applicationContext.getSharedPreferences("points_addresses", Context.MODE_PRIVATE)

    fun loadAddresses(): MutableList<JSONObject> {
        val array = runCatching { JSONArray(prefs.getString("addresses", "[]")) }.getOrDefault(JSONArray())
        return MutableList(array.length()) { array.getJSONObject(it) }
    }

    fun saveAddresses(addresses: List<JSONObject>) {
        prefs.edit().putString("addresses", JSONArray(addresses).toString()).apply()
    }

    fun addresses(): List<JSONObject> = loadAddresses()

    fun defaultAddress(): JSONObject? = loadAddresses().let { list -> list.firstOrNull { it.optBoolean("default") } ?: list.firstOrNull() }

    /** The address chosen for the order: the selected one while it exists, else the default. */
    fun loadSelectedAddress(): JSONObject? {
        val selected = prefs.getString("selected", null)
        return loadAddresses().firstOrNull { it.optString("id") == selected } ?: defaultAddress()
    }

    fun select(id: String) {
        prefs.edit().putString("selected", id).apply()
    }

    /** Makes id the only default address. */
    fun setDefault(id: String) {
        val list = loadAddresses()
        list.forEach { it.put("default", it.optString("id") == id) }
        saveAddresses(list)
    }

    /**
     * Adds (id null) or replaces the address and selects it. The first address, or one saved with
     * isDefault, becomes the default; there is always exactly one default.
     */
    fun save(id: String?, receiver: String, phone: String, region: String, detail: String, isDefault: Boolean): JSONObject {
        val list = loadAddresses()
        val addressId = id ?: UUID.randomUUID().toString()
        list.removeAll { it.optString("id") == addressId }
        val makeDefault = isDefault || list.isEmpty()
        if (makeDefault) list.forEach { it.put("default", false) }
        val address = JSONObject()
            .put("id", addressId)
            .put("receiver", receiver)
            .put("phone", phone)
            .put("region", region)
            .put("detail", detail)
            .put("address", "$region $detail")
            .put("default", makeDefault)
            .put("updatedAt", System.currentTimeMillis())
        list.add(address)
        if (list.none { it.optBoolean("default") }) list.first().put("default", true)
        saveAddresses(list)
        select(addressId)
        return address
    }

    /** Removes the address; if it was the default, the most recent remaining one takes over. */
    fun delete(id: String) {
        val list = loadAddresses()
        list.removeAll { it.optString("id") == id }
        if (list.isNotEmpty() && list.none { it.optBoolean("default") }) {
            list.maxByOrNull { it.optLong("updatedAt") }!!.put("default", true)
        }
        saveAddresses(list)
        if (prefs.getString("selected", null) == id) prefs.edit().remove("selected").apply()
    }
}
