/*
 * Builds the group management panel in owner mode for the room id in the intent, and closes at
 * once if that id is blank. Unlike the manage screen, it keeps no reference to the panel and does
 * not reload on resume.
 */
package com.cysara.changliao

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.chat2.ChatRepository
import app.ui.GroupManagePanel

class GroupOwnerPickerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val roomId = intent.getStringExtra("roomId").orEmpty()
        if (roomId.isBlank()) {
            finish()
            return
        }
        GroupManagePanel(
            activity = this,
            repository = ChatRepository(this),
            roomId = roomId,
            ownerMode = true,
            onChanged = {}
        ).buildUi()
    }
}
