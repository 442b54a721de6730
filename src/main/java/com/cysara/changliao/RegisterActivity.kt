/*
 * Builds the sign-up screen: applies window insets to the toolbar and content, then wires the
 * three text fields and the progress bar into FormSubmitClickListener. The login button gets a
 * handler of its own.
 */
package com.cysara.changliao

import app.ui.listeners.ClickListener
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import app.chat2.ChatRepository
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import androidx.appcompat.app.AppCompatActivity
import app.ui.FormSubmitClickListener
import insets.ToolbarInsets

class RegisterActivity : AppCompatActivity() {

    lateinit var repository: ChatRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The repository is created before the layout is set, so it exists before any click handler can run.
        repository = ChatRepository(this)
        setContentView(R.layout.activity_register)
        ToolbarInsets.applyInsets(
            this,
            listOf(findViewById<View>(R.id.toolbar)),
            findViewById<View>(R.id.contentScroll)
        )

        val username = findViewById<TextInputEditText>(R.id.usernameInput)
        val password = findViewById<TextInputEditText>(R.id.passwordInput)
        val inviteCode = findViewById<TextInputEditText>(R.id.inviteCodeInput)
        val inviteCodeLayout = findViewById<View>(R.id.inviteCodeLayout)
        val registerButton = findViewById<MaterialButton>(R.id.registerBtn)
        val loginButton = findViewById<MaterialButton>(R.id.loginBtn)
        val loading = findViewById<ProgressBar>(R.id.progressBar)

        // The invite code row is always made visible on this screen.
        inviteCodeLayout.visibility = View.VISIBLE

        // The handler receives the input fields and the progress bar directly and reads them at
        // click time, with mode 0.
        registerButton.setOnClickListener(FormSubmitClickListener(username, password, inviteCode, this, loading, 0))

        loginButton.setOnClickListener(ClickListener(14, this))
    }
}
