package com.cysara.changliao

import android.content.DialogInterface
import android.os.Bundle
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.api.ApiClient
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import data.ChatRepository
import insets.ToolbarInsets
import kotlinx.coroutines.launch
import app.model.MessageItem
import app.ui.ChatListAdapter

/**
 * Lets the user pick the chats that a message is forwarded to.
 */
class ForwardPickerActivity : AppCompatActivity() {

    private lateinit var repository: ChatRepository
    private lateinit var confirmButton: MaterialButton
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyView: TextView
    /**
     * The callback only runs on user interaction after construction, so selectedItems, declared
     * below, is initialised by then.
     */
    private val pickerAdapter = ChatListAdapter(
        onMessageAction = { _ -> },
        onChoiceChanged = { item, checked ->
            if (checked) selectedItems += item else selectedItems -= item
            updateConfirmButton()
        }
    )
    /**
     * A linked set keeps each chat once and sends in the order picked.
     */
    private val selectedItems = linkedSetOf<ChatListItem>()
    private lateinit var forwardMessage: MessageItem
    private var messages: List<MessageItem> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repository = ChatRepository(this)
        val raw = intent.getStringExtra("message_json") ?: ""
        // Any parse exception or null result ends the screen before setContentView. forwardMessage
        // is therefore always set once the layout exists.
        val parsed = runCatching { ApiClient.getGson().fromJson(raw, MessageItem::class.java) }.getOrNull()
        if (parsed == null) {
            Toast.makeText(this, "消息无效", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        forwardMessage = parsed
        setContentView(R.layout.activity_forward_picker)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        ToolbarInsets.applyInsets(this, toolbar, findViewById(android.R.id.content))
        toolbar.setNavigationOnClickListener { finish() }

        confirmButton = findViewById(R.id.confirmButton)
        progressBar = findViewById(R.id.loadingProgress)
        emptyView = findViewById(R.id.emptyView)
        val recycler = findViewById<RecyclerView>(R.id.recycler)
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = pickerAdapter

        confirmButton.setOnClickListener { confirm() }

        // Album forward: let the user pick which images to send.
        val images = forwardMessage.images ?: emptyList()
        // Only albums with two or more items get the picker. Anything else is forwarded unchanged.
        if (forwardMessage.msgtype == "m.album" && images.size >= 2) {
            // Every item starts checked.
            val checked = BooleanArray(images.size) { true }
            AlertDialog.Builder(this)
                .setTitle("选择要转发的图片或视频")
                .setMultiChoiceItems(
                    Array(images.size) { i -> (images[i].fileName ?: "媒体 ${i + 1}") as CharSequence },
                    checked
                ) { _, idx, isChecked -> checked[idx] = isChecked }
                .setNegativeButton("取消") { _, _ -> finish() }
                .setPositiveButton("下一步", null)
                .create()
                .also { dialog ->
                    dialog.setOnShowListener {
                        // The click listener is replaced after show so the dialog does not dismiss
                        // on its own. An empty selection keeps it open with a toast.
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                            val sel = images.filterIndexed { i, _ -> checked[i] }
                            if (sel.isEmpty()) {
                                Toast.makeText(this, "请至少选择一张图片", Toast.LENGTH_SHORT).show()
                            } else {
                                // The forwarded copy holds only the checked items, in their
                                // original order.
                                messages = listOf(forwardMessage.copy(images = sel))
                                dialog.dismiss()
                                loadCurrentRoom()
                            }
                        }
                    }
                    // Back or an outside tap ends the screen, the same as the cancel button.
                    dialog.setOnCancelListener { finish() }
                    dialog.show()
                }
        } else {
            messages = listOf(forwardMessage)
            loadCurrentRoom()
        }
    }

    private fun loadCurrentRoom() {
        // The list offers a single entry, the current room. If listRooms has no match, fallback
        // title and preview values fill it.
        val currentRoomId = intent.getStringExtra("current_room_id") ?: ""
        lifecycleScope.launch {
            // If listRooms fails, the list stays empty and confirm stays disabled.
            runCatching { repository.listRooms() }.onSuccess { rooms ->
                val room = rooms.firstOrNull { it.roomId == currentRoomId }
                pickerAdapter.submitList(listOf(
                    ChatListItem(
                        roomItem = ChatRoomDto(
                            roomId = currentRoomId,
                            title = room?.title ?: "转发目标",
                            description = "选择要转发到的聊天或好友",
                            badgeCount = 0,
                            unreadMessageCount = 0,
                            agentStatus = room?.agentStatus,
                            manualExitPending = room?.manualExitPending ?: false,
                            lastMessagePreview = room?.messagePreview ?: "",
                            lastMessageType = room?.lastType ?: "m.text",
                            lastMessageTimestamp = null
                        ),
                        showSend = false
                    )
                ))
                updateConfirmButton()
            }
        }
    }

    private fun updateConfirmButton() {
        confirmButton.isEnabled = selectedItems.isNotEmpty()
        // With two chats selected this reads "完成（2）".
        confirmButton.text = if (selectedItems.isEmpty()) "完成" else "完成（${selectedItems.size}）"
    }

    private fun confirm() {
        if (selectedItems.isEmpty()) return
        confirmButton.isEnabled = false
        confirmButton.text = "发送中..."
        lifecycleScope.launch {
            var lastError: Throwable? = null
            // Every message goes to every selected chat. A failed send does not stop the rest, and
            // only the last error is shown.
            selectedItems.forEach { item ->
                val roomId = item.roomItem?.roomId ?: item.roomItem?.mxid ?: ""
                messages.forEach { message ->
                    runCatching { repository.forwardMessage(roomId, message) }
                        .onFailure { lastError = it }
                }
            }
            if (lastError != null) {
                Toast.makeText(this@ForwardPickerActivity, lastError?.message ?: "转发失败", Toast.LENGTH_SHORT).show()
            } else {
                // The count is of chats, not of messages sent.
                Toast.makeText(this@ForwardPickerActivity, "已转发 ${selectedItems.size} 个会话", Toast.LENGTH_SHORT).show()
                setResult(RESULT_OK)
                finish()
            }
        }
    }
}
