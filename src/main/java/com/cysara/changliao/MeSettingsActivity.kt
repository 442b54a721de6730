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
        setContentView(2131558440)

        val toolbar = findViewById<MaterialToolbar>(2131362724)
        ToolbarInsets.setupToolbar(this, toolbar, findViewById(android.R.id.content))
        toolbar.setNavigationOnClickListener(MeSettingsClickListener(this, 0))

        // A missing extra and any unknown page both fall to the privacy page.
        val page = intent.getStringExtra("page") ?: "privacy"

        if (page == "notify") {
            toolbar.title = "通知声音"
            // Only the section for the chosen page is made visible here.
            findViewById<android.widget.LinearLayout>(2131362434).visibility = android.view.View.VISIBLE

            // Mode 0 is private; both switches default to on when nothing has been stored yet.
            val prefs = getSharedPreferences("im_me_prefs", 0)
            val enabledSwitch = findViewById<SwitchCompat>(2131362435)
            val soundSwitch = findViewById<SwitchCompat>(2131362643)

            enabledSwitch.setChecked(prefs.getBoolean("notify_enabled", true))
            soundSwitch.setChecked(prefs.getBoolean("notify_sound", true))

            // The integer selects which preference each handler writes.
            enabledSwitch.setOnCheckedChangeListener(CheckedChangeHandler(0, prefs))
            soundSwitch.setOnCheckedChangeListener(CheckedChangeHandler(1, prefs))
        } else if (page == "language") {
            toolbar.title = "语言设置"
            findViewById<android.widget.LinearLayout>(2131362268).visibility = android.view.View.VISIBLE
        } else {
            toolbar.title = "隐私安全"
            findViewById<android.widget.LinearLayout>(2131362528).visibility = android.view.View.VISIBLE
            findViewById<android.view.View>(2131362289).setOnClickListener(MeSettingsClickListener(this, 1))
        }
    }

    companion object {
        const val DEFAULT_FLAGS = 0

        /** [page] is "notify", "language" or "privacy" (any other value shows privacy). */
        fun newIntent(context: Context, page: String): Intent =
            Intent(context, MeSettingsActivity::class.java).putExtra("page", page)
    }
}
