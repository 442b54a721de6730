/*
 * Builds the login screen. It creates a ChatRepository for this activity and applies toolbar
 * insets to the back button, top bar and scroll view. It prefills the username from the intent and
 * shows any "account_message" extra as a toast. The login button gets a LoginClickListener holding
 * the inputs, the code views, the progress bar and the button itself. The back and register
 * buttons get LoginNavigationListener with codes 0 and 1.
 */
package com.cysara.changliao

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import app.chat2.ChatRepository
import androidx.appcompat.app.AppCompatActivity
import insets.ToolbarInsets
import app.ui.LoginClickListener
import app.ui.LoginNavigationListener
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText

class LoginActivity : AppCompatActivity() {
    /**
     * Set first thing in onCreate, before any view is inflated.
     */
    lateinit var repository: ChatRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repository = ChatRepository(this)
        setContentView(R.layout.activity_login)

        ToolbarInsets.applyInsets(this,listOf<View>(findViewById<View>(R.id.backBtn), findViewById<View>(R.id.topBar)), findViewById<View>(R.id.scroll))
        findViewById<View>(R.id.backBtn).setOnClickListener(
            LoginNavigationListener(this,0)
        )

        val username = findViewById<TextInputEditText>(R.id.usernameInput)
        val password = findViewById<TextInputEditText>(R.id.passwordInput)
        // These two views, looked up by the errorMessage and errorCard ids, are what the login
        // listener receives as its code input and code layout.
        val codeInput = findViewById<TextInputEditText>(R.id.errorMessage)
        val codeLayout = findViewById<LinearLayout>(R.id.errorCard)
        val btnLogin = findViewById<MaterialButton>(R.id.loginBtn)
        val btnRegister = findViewById<MaterialButton>(R.id.registerBtn)
        val progress = findViewById<ProgressBar>(R.id.progressBar)

        // orEmpty means a missing extra leaves the field holding an empty string.
        username.setText(intent.getStringExtra("username").orEmpty())
        intent.getStringExtra("account_message")?.let { Toast.makeText(this, it, Toast.LENGTH_SHORT).show() }

        // The button and the progress bar are handed to the listener along with the fields, so the
        // listener has access to them.
        btnLogin.setOnClickListener(
            LoginClickListener(username,password,codeInput,this,codeLayout,progress,btnLogin)
        )
        btnRegister.setOnClickListener(
            LoginNavigationListener(this,1)
        )
    }


    companion object {
        const val DEFAULT_FLAGS = 0

        /**
         * If the InputMethodManager service lookup returns null, nothing happens; SHOW_IMPLICIT
         * marks the request as one the user did not explicitly make.
         */
        fun showKeyboard(activity: Activity, view: View) {
            activity.getSystemService(InputMethodManager::class.java)?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        }
    }
}
