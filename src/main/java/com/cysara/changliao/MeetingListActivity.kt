/*
 * Lists the user's meetings under a toolbar with create and refresh actions. onCreate builds the
 * views, repository and adapter. Every onResume calls loadMeetings, which shows the spinner,
 * disables create and launches loadMeetingList in a coroutine tied to this activity. While
 * isLoading is true, further calls do nothing.
 */
package com.cysara.changliao

import android.os.Bundle
import android.view.MenuItem
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.DispatchingFunction
import app.chat.ui.ContactsAdapter
import app.chat2.ChatRepository
import androidx.appcompat.app.AppCompatActivity
import app.ui.loadMeetingList
import app.ui.MeetingMenuClickListener
import app.ui.listeners.ClickListener
import com.google.android.material.appbar.MaterialToolbar
import insets.ToolbarInsets
import kotlinx.coroutines.launch

class MeetingListActivity : AppCompatActivity() {
    lateinit var repository: ChatRepository
    lateinit var adapter: ContactsAdapter
    lateinit var loading: ProgressBar
    lateinit var empty: TextView
    lateinit var create: MenuItem
    var cachedMeetings: Map<*, *> = emptyMap<Any, Any>()
    var isLoading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_meeting_list)
        repository = ChatRepository(this)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = "我的会议"
        ToolbarInsets.applyInsets(this, toolbar, findViewById(android.R.id.content))
        toolbar.setNavigationOnClickListener(ClickListener(6, this))
        // Create starts disabled, and loadMeetings disables it again at the start of every load.
        create = toolbar.menu.add("发起会议").apply { setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); isEnabled = false }
            .apply { setOnMenuItemClickListener(MeetingMenuClickListener(this@MeetingListActivity, 0)) }
        toolbar.menu.add("刷新").setOnMenuItemClickListener(MeetingMenuClickListener(this, 1))
        loading = findViewById(R.id.loadingIndicator)
        empty = findViewById(R.id.statusText)
        adapter = ContactsAdapter { DispatchingFunction(8, this)(it) }
        findViewById<RecyclerView>(R.id.recyclerView).apply { layoutManager = LinearLayoutManager(context); adapter = this@MeetingListActivity.adapter }
    }

    /**
     * Reloads each time the screen comes back, so meetings created or ended elsewhere show up.
     */
    override fun onResume() { super.onResume(); loadMeetings() }

    fun loadMeetings() {
        // Stops overlapping loads from resuming and refreshing at the same time.
        if (isLoading) return
        isLoading = true
        loading.visibility = android.view.View.VISIBLE
        create.isEnabled = false
        lifecycleScope.launch { loadMeetingList(this, this@MeetingListActivity) }
    }

    companion object { const val NO_FLAGS = 0 }
}
