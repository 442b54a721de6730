/*
 * Shows one of three sections of a single layout, chosen by the page extra: notify, language or
 * privacy. A missing or unknown value falls back to privacy. The notify page binds two switches to
 * booleans in the im_me_prefs preferences, both defaulting to on. Only the privacy page wires the
 * logout row.
 */
package com.cysara.changliao

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.appbar.MaterialToolbar
import insets.ToolbarInsets
import app.ui.CheckedChangeHandler
import app.ui.MeSettingsClickListener

class MeSettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_me_settings)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        ToolbarInsets.setupToolbar(this, toolbar, findViewById(android.R.id.content))
        // The same listener class takes 0 for the navigation click and 1 for the logout row.
        toolbar.setNavigationOnClickListener(MeSettingsClickListener(this, 0))

        val page = intent.getStringExtra("page") ?: "privacy"

        if (page == "notify") {
            toolbar.title = "通知声音"
            findViewById<android.widget.LinearLayout>(R.id.notifySection).visibility = android.view.View.VISIBLE

            val prefs = getSharedPreferences("im_me_prefs", MODE_PRIVATE)
            val enabledSwitch = findViewById<SwitchCompat>(R.id.notifyEnabledSwitch)
            val soundSwitch = findViewById<SwitchCompat>(R.id.notifySoundSwitch)

            // Checked states are set before the listeners are attached, so loading the stored
            // values does not fire CheckedChangeHandler.
            enabledSwitch.setChecked(prefs.getBoolean("notify_enabled", true))
            soundSwitch.setChecked(prefs.getBoolean("notify_sound", true))

            // Handlers 0 and 1 receive the same preferences object, one for each switch.
            enabledSwitch.setOnCheckedChangeListener(CheckedChangeHandler(0, prefs))
            soundSwitch.setOnCheckedChangeListener(CheckedChangeHandler(1, prefs))
        } else if (page == "language") {
            toolbar.title = "语言设置"
            findViewById<android.widget.LinearLayout>(R.id.languageSection).visibility = android.view.View.VISIBLE
        } else {
            toolbar.title = "隐私安全"
            findViewById<android.widget.LinearLayout>(R.id.privacySection).visibility = android.view.View.VISIBLE
            findViewById<android.view.View>(R.id.logoutRow).setOnClickListener(MeSettingsClickListener(this, 1))
        }
    }

    companion object {
        const val DEFAULT_FLAGS = 0

        /** [page] is "notify", "language" or "privacy" (any other value shows privacy). */
        fun newIntent(context: Context, page: String): Intent =
            Intent(context, MeSettingsActivity::class.java).putExtra("page", page)
    }
}
