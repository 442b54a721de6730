/*
 * Asks for a nickname after registration. It hides the toolbar's navigation icon, pre-fills the
 * nickname field from the "username" extra, and hands the field, the progress bar and the button
 * to NicknameSubmitHandler.
 */
package com.cysara.changliao

import actions.NicknameSubmitHandler
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import app.chat2.ChatRepository as ApiClient
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import androidx.appcompat.app.AppCompatActivity as k_2
import insets.ToolbarInsets as WindowInsetsUtils

class RegisterNicknameActivity : k_2() {

    lateinit var repository: ApiClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repository = ApiClient(this)
        setContentView(2131558448)
        WindowInsetsUtils.applyInsets(
            this,
            listOf(findViewById<View>(2131362724)),
            findViewById<View>(2131362013)
        )
        // Clearing the navigation icon leaves the toolbar with no navigation button on this
        // screen.
        findViewById<MaterialToolbar>(2131362724).navigationIcon = null

        val nickname = findViewById<TextInputEditText>(2131362419)
        // A missing or blank username leaves the field empty. Otherwise the text is filled in and
        // the cursor is placed after its last character.
        intent.getStringExtra("username").orEmpty().takeIf { it.isNotBlank() }?.let {
            nickname.setText(it)
            nickname.setSelection(it.length)
        }

        val continueButton = findViewById<MaterialButton>(2131362063)
        val loading = findViewById<ProgressBar>(2131362532)
        // The button itself is passed along with the field and the progress bar, with mode 4.
        continueButton.setOnClickListener(NicknameSubmitHandler(4, nickname, this, loading, continueButton))
    }
}
