package app.ui

import org.json.JSONObject

/**
 * Matches a saved address entry (a JSONObject from AddressStore) by its "id" (mode 1) or, in any
 * other mode, an entry that is itself equal to the value.
 */
class ValueMatchPredicate(private val value: String?, private val mode: Int) : (Any?) -> Boolean {
    override fun invoke(entry: Any?): Boolean = when (mode) {
        1 -> (entry as? JSONObject)?.optString("id") == value
        else -> entry == value
    }
}
