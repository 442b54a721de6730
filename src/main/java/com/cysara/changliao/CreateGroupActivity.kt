/*
 * Lets the user name a new group and tick friends to add to it, then creates the group and opens
 * its chat. onCreate builds the views and launches loadMemberOptions, which turns the friend list
 * into one checkbox per friend. Each checkbox adds or removes that friend's id in selectedIds.
 * createGroup reads the name and selectedIds and calls the repository; on success it returns the
 * room id as the result and starts the chat screen in this one's place.
 */
package com.cysara.changliao

import android.content.Intent
import android.os.Bundle
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textfield.TextInputEditText
import app.chat2.ChatRepository
import insets.ToolbarInsets
import kotlinx.coroutines.launch

class CreateGroupActivity : AppCompatActivity() {

    lateinit var repository: ChatRepository
    lateinit var groupNameInput: TextInputEditText
    lateinit var membersContainer: LinearLayout
    lateinit var createButton: MaterialButton

    var memberOptions: List<GroupMemberOption> = emptyList()
    /**
     * Ids of ticked friends. The linked set keeps the order they were ticked in and ignores
     * repeats, so createGroup passes members in tick order.
     */
    val selectedIds = linkedSetOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repository = ChatRepository(this)
        setContentView(R.layout.activity_create_group)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        ToolbarInsets.applyInsets(this, toolbar, findViewById(android.R.id.content))
        toolbar.setNavigationOnClickListener { finish() }

        groupNameInput = findViewById(R.id.groupNameInput)
        membersContainer = findViewById(R.id.membersContainer)
        createButton = findViewById(R.id.createButton)
        createButton.setOnClickListener { createGroup() }

        // lifecycleScope runs on the main thread and is cancelled with the screen, so the view
        // changes after the suspending fetch happen on the UI thread.
        lifecycleScope.launch {
            loadMemberOptions()
        }
    }

    private suspend fun loadMemberOptions() {
        // A failed fetch becomes an empty list, so it shows the same no-friends message as having
        // none. The user's own id is dropped, and a null or blank name falls back to the id.
        // Sorting uses the lowercased name, so "bob" and "Alice" come out Alice, bob.
        memberOptions = repository.fetchFriends().getOrDefault(emptyList())
            .asSequence()
            .filter { it.matrixUserId != repository.prefs.matrixUserId }
            .map {
                GroupMemberOption(
                    mxid = it.matrixUserId,
                    displayName = it.displayName.orEmpty().ifBlank { it.matrixUserId }
                )
            }
            .sortedBy { it.displayName.lowercase() }
            .toList()

        // Cleared first so rows are never added on top of earlier ones.
        membersContainer.removeAllViews()
        if (memberOptions.isEmpty()) {
            membersContainer.addView(
                TextView(this).apply {
                    setPadding(dp(24), dp(24), dp(24), dp(24))
                    text = "还没有好友，先去通讯录添加好友吧。"
                },
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            )
            // With no one to pick, the button is turned off and the method returns before adding
            // any checkbox.
            createButton.isEnabled = false
            return
        }

        memberOptions.forEach { member ->
            membersContainer.addView(
                MaterialCheckBox(this).apply {
                    text = member.displayName
                    setPadding(dp(8), dp(4), dp(8), dp(4))
                    setOnCheckedChangeListener { _: CompoundButton, isChecked: Boolean ->
                        if (isChecked) selectedIds += member.mxid else selectedIds -= member.mxid
                    }
                },
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            )
        }
        createButton.isEnabled = true
    }

    private fun createGroup() {
        val name = groupNameInput.text.toString().trim()
        if (name.isBlank()) {
            Toast.makeText(this, "请输入群聊名称。", Toast.LENGTH_SHORT).show()
            return
        }
        if (selectedIds.isEmpty()) {
            Toast.makeText(this, "请选择至少一位成员。", Toast.LENGTH_SHORT).show()
            return
        }

        // Disabled, with a busy label, so a second tap can't start another create while this one
        // runs; the failure branch restores both.
        createButton.isEnabled = false
        createButton.text = "创建中..."
        lifecycleScope.launch {
            runCatching {
                // getOrThrow turns a failed Result into an exception, so runCatching routes it to
                // onFailure, which shows its message if it has one.
                repository.createGroup(name, selectedIds.toList()).getOrThrow()
            }.onSuccess { result ->
                Toast.makeText(
                    this@CreateGroupActivity,
                    "群聊已创建。",
                    Toast.LENGTH_SHORT
                ).show()
                setResult(
                    RESULT_OK,
                    Intent().putExtra(CreateGroupResultExtras.roomId, result.roomId)
                )
                // The new group's chat opens in this screen's place.
                startActivity(ChatActivity.getCallingIntent(this@CreateGroupActivity, result.roomId, name, 0, null))
                finish()
            }.onFailure {
                createButton.isEnabled = true
                createButton.text = "创建群聊"
                Toast.makeText(this@CreateGroupActivity, it.message ?: "创建群聊失败。", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Converts dp to pixels by the screen density and truncates, e.g. 24 at density 2.75 gives 66.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }
}

/** A friend offered as a member of the new group. */
data class GroupMemberOption(val mxid: String, val displayName: String)

/** The result extras of CreateGroupActivity. */
object CreateGroupResultExtras {
    const val roomId = "room_id"
}
