/*
 * Picks the chats a message is forwarded to and sends it there. onCreate parses the message from
 * the intent. An album with two or more images first goes through a dialog that picks which images
 * to keep, and only then are messages set and the rooms loaded. Ticking a row in TargetAdapter
 * updates selectedItems and the confirm button. confirm forwards every entry of messages to every
 * selected room, one after another.
 */
package com.cysara.changliao

import android.content.DialogInterface
import android.os.Bundle
import android.view.ViewGroup
import android.widget.CheckBox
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
import app.chat2.ChatRepository
import insets.ToolbarInsets
import kotlinx.coroutines.launch
import app.model.MessageItem
import app.ui.ForwardTarget
import app.ui.loadForwardTargets

/**
 * Lets the user pick the chats that a message is forwarded to.
 */
class ForwardPickerActivity : AppCompatActivity() {

    lateinit var repository: ChatRepository
    lateinit var confirmButton: MaterialButton
    lateinit var loading: ProgressBar
    lateinit var emptyText: TextView
    /**
     * The callback reads selectedItems only when a row is ticked, long after construction, so it
     * can be declared before that set.
     */
    val pickerAdapter = TargetAdapter { roomId, checked ->
        if (checked) selectedItems += roomId else selectedItems -= roomId
        updateConfirmButton()
    }
    val selectedItems = linkedSetOf<String>()
    private lateinit var forwardMessage: MessageItem
    val message: MessageItem get() = forwardMessage
    /**
     * What confirm sends. It is set only once the album choice, if any, is settled, and holds
     * either the message as given or a copy keeping just the chosen images.
     */
    var messages: List<MessageItem> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repository = ChatRepository(this)
        val raw = intent.getStringExtra("message_json") ?: ""
        // A missing extra becomes an empty string, which Gson reads as null, and bad JSON throws.
        // Either way the screen shows a toast and closes before any view is set up.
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
        loading = findViewById(R.id.loadingProgress)
        emptyText = findViewById(R.id.emptyView)
        val recycler = findViewById<RecyclerView>(R.id.recycler)
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = pickerAdapter

        confirmButton.setOnClickListener { confirm() }

        // Album forward: let the user pick which images to send.
        val images = forwardMessage.images ?: emptyList()
        // A single-image album skips the dialog and is forwarded whole.
        if (forwardMessage.msgtype == "m.album" && images.size >= 2) {
            // Every image starts ticked; the dialog's multi-choice listener updates this array in
            // place.
            val checked = BooleanArray(images.size) { true }
            AlertDialog.Builder(this)
                .setTitle("选择要转发的图片或视频")
                .setMultiChoiceItems(
                    Array(images.size) { i -> images[i].fileName ?: "媒体 ${i + 1}" },
                    checked
                ) { _, idx, isChecked -> checked[idx] = isChecked }
                .setNegativeButton("取消") { _, _ -> finish() }
                .setPositiveButton("下一步", null)
                .create()
                .also { dialog ->
                    dialog.setOnShowListener {
                        // The positive button's listener is replaced after the dialog is shown, so
                        // a click no longer dismisses it by default. With nothing ticked, the
                        // toast shows and the dialog stays open.
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                            val selected = images.filterIndexed { i, _ -> checked[i] }
                            if (selected.isEmpty()) {
                                Toast.makeText(this, "请至少选择一张图片", Toast.LENGTH_SHORT).show()
                            } else {
                                messages = listOf(forwardMessage.copy(images = selected))
                                dialog.dismiss()
                                loadTargetRooms()
                            }
                        }
                    }
                    // Backing out of the dialog closes the whole screen, the same as the negative
                    // button.
                    dialog.setOnCancelListener { finish() }
                    dialog.show()
                }
        } else {
            messages = listOf(forwardMessage)
            loadTargetRooms()
        }
    }

    fun loadTargetRooms() {
        // Every room but the one the message comes from, archived ones left out.
        val currentRoomId = intent.getStringExtra("current_room_id") ?: ""
        lifecycleScope.launch { loadForwardTargets(this@ForwardPickerActivity, currentRoomId) }
    }

    fun updateConfirmButton() {
        confirmButton.isEnabled = selectedItems.isNotEmpty()
        // Three rooms picked gives "完成（3）"; with none, the button is off.
        confirmButton.text = if (selectedItems.isEmpty()) "完成" else "完成（${selectedItems.size}）"
    }

    private fun confirm() {
        if (selectedItems.isEmpty()) return
        confirmButton.isEnabled = false
        confirmButton.text = "发送中..."
        lifecycleScope.launch {
            var lastError: Throwable? = null
            // Sends run in order, and a failure does not stop the loop; only the last error is
            // kept. A retry sends to every selected room again.
            selectedItems.forEach { roomId ->
                messages.forEach { message ->
                    runCatching { repository.forwardMessage(roomId, message).getOrThrow() }
                        .onFailure { lastError = it }
                }
            }
            if (lastError != null) {
                Toast.makeText(this@ForwardPickerActivity, lastError?.message ?: "转发失败", Toast.LENGTH_SHORT).show()
                updateConfirmButton() // the choice stays, to send again
            } else {
                Toast.makeText(this@ForwardPickerActivity, "已转发 ${selectedItems.size} 个会话", Toast.LENGTH_SHORT).show()
                setResult(RESULT_OK)
                finish()
            }
        }
    }

    /** The rooms to pick: one checkable row each; [onChoiceChanged] gets the room id and its new state. */
    class TargetAdapter(private val onChoiceChanged: (String, Boolean) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Filled from outside the adapter; the adapter only reads this list.
         */
        val items = mutableListOf<ForwardTarget>()
        /**
         * The adapter's own record of ticked rooms, used to restore a recycled row's state when it
         * is bound again.
         */
        private val checked = mutableSetOf<String>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val box = CheckBox(parent.context)
            val pad = (16 * parent.resources.displayMetrics.density).toInt()
            box.setPadding(pad, pad, pad, pad)
            box.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            return object : RecyclerView.ViewHolder(box) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val target = items[position]
            val box = holder.itemView as CheckBox
            // The old listener is removed before isChecked is set, or a recycled box would report
            // the change to the room it was last bound to.
            box.setOnCheckedChangeListener(null)
            box.text = target.name
            box.isChecked = target.roomId in checked
            box.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) checked += target.roomId else checked -= target.roomId
                onChoiceChanged(target.roomId, isChecked)
            }
        }

        override fun getItemCount(): Int = items.size
    }

    companion object {
        const val DEFAULT_MODE = 0
    }
}
