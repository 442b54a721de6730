/*
 * Builds the sign-up screen: applies window insets to the toolbar and content, then wires the
 * three text fields and the progress bar into RegisterClickHandler. The login button gets a
 * handler of its own.
 */
package com.cysara.changliao

import actions.ActivityClickHandler
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import api.ApiClient
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import app.restore.k_2
import handlers.RegisterClickHandler
import ui.WindowInsetsUtils

class RegisterActivity : k_2() {

    var api: ApiClient? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // api is created before the layout is set, so it exists before any click handler can run.
        api = ApiClient(this)
        setContentView(2131558447)
        WindowInsetsUtils.applyWindowInsets(
            this,
            listOf(findViewById<View>(2131362724)),
            findViewById<View>(2131362013)
        )

        val username = findViewById<TextInputEditText>(2131362748)
        val password = findViewById<TextInputEditText>(2131362471)
        val confirmPassword = findViewById<TextInputEditText>(2131362246)
        val confirmLayout = findViewById<View>(2131362247)
        val registerButton = findViewById<MaterialButton>(2131362570)
        val loginButton = findViewById<MaterialButton>(2131362288)
        val loading = findViewById<ProgressBar>(2131362532)

        // The password confirmation row is always made visible on this screen.
        confirmLayout.visibility = View.VISIBLE

        // The handler receives the input fields and the progress bar directly and reads them at
        // click time, with mode 0.
        registerButton.setOnClickListener(RegisterClickHandler(username, password, confirmPassword, this, loading, 0))

        loginButton.setOnClickListener(ActivityClickHandler(14, this))
    }
}
