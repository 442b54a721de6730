/*
 * Builds the sign-up screen: applies window insets to the toolbar and content, then wires the
 * three text fields and the progress bar into RegisterClickHandler. The login button gets a
 * handler of its own.
 */
package com.cysara.changliao

import app.ui.listeners.ClickListener as ActivityClickHandler
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import app.chat2.ChatRepository as ApiClient
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import androidx.appcompat.app.AppCompatActivity as k_2
import app.ui.FormSubmitClickListener as RegisterClickHandler
import insets.ToolbarInsets as WindowInsetsUtils

class RegisterActivity : k_2() {

    lateinit var repository: ApiClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The repository is created before the layout is set, so it exists before any click handler can run.
        repository = ApiClient(this)
        setContentView(2131558447)
        WindowInsetsUtils.applyInsets(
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
