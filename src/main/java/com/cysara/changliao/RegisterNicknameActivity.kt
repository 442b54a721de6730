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
import app.chat2.ChatRepository
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import androidx.appcompat.app.AppCompatActivity
import insets.ToolbarInsets

class RegisterNicknameActivity : AppCompatActivity() {

    lateinit var repository: ChatRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repository = ChatRepository(this)
        setContentView(R.layout.activity_register_nickname)
        ToolbarInsets.applyInsets(
            this,
            listOf(findViewById<View>(R.id.toolbar)),
            findViewById<View>(R.id.contentScroll)
        )
        // Clearing the navigation icon leaves the toolbar with no navigation button on this
        // screen.
        findViewById<MaterialToolbar>(R.id.toolbar).navigationIcon = null

        val nickname = findViewById<TextInputEditText>(R.id.nicknameInput)
        // A missing or blank username leaves the field empty. Otherwise the text is filled in and
        // the cursor is placed after its last character.
        intent.getStringExtra("username").orEmpty().takeIf { it.isNotBlank() }?.let {
            nickname.setText(it)
            nickname.setSelection(it.length)
        }

        val continueButton = findViewById<MaterialButton>(R.id.doneBtn)
        val loading = findViewById<ProgressBar>(R.id.progressBar)
        // The button itself is passed along with the field and the progress bar, with mode 4.
        continueButton.setOnClickListener(NicknameSubmitHandler(4, nickname, this, loading, continueButton))
    }
}
