/*
 * Shows the group management panel for the room id in the intent, not in owner mode, and reloads
 * it whenever the screen comes back into view.
 */
package com.cysara.changliao

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.chat2.ChatRepository
import app.ui.GroupManagePanel

class GroupManageActivity : AppCompatActivity() {

    private var presenter: GroupManagePanel? = null
    private var skipFirstResume = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val roomId = intent.getStringExtra("roomId").orEmpty()
        if (roomId.isBlank()) {
            finish()
            return
        }
        val panel = GroupManagePanel(
            activity = this,
            repository = ChatRepository(this),
            roomId = roomId,
            ownerMode = false,
            onChanged = {}
        )
        panel.buildUi()
        presenter = panel
    }

    override fun onResume() {
        super.onResume()
        // The first onResume follows right after onCreate built the panel, so only later resumes
        // reload it. With a blank room id, presenter stays null and nothing is reloaded.
        if (skipFirstResume) {
            skipFirstResume = false
            return
        }
        presenter?.reloadAll()
    }
}
