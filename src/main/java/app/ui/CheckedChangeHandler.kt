package app.ui

import android.content.SharedPreferences
import android.widget.CompoundButton

/**
 * The notification switches of the settings screen: kind 0 stores whether notifications are on
 * ("notify_enabled"), any other kind whether they sound ("notify_sound").
 */
class CheckedChangeHandler(private val kind: Int, private val prefs: SharedPreferences) :
    CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        prefs.edit().putBoolean(if (kind == 0) "notify_enabled" else "notify_sound", isChecked).apply()
    }
}
