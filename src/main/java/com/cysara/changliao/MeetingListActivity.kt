/*
 * Lists the user's meetings under a toolbar with create and refresh actions. onCreate builds the
 * views, repository and adapter. Every onResume calls loadMeetings, which shows the spinner,
 * disables create and launches MeetingListLoader in a coroutine tied to this activity. While
 * isLoading is true, further calls do nothing.
 */
package com.cysara.changliao

import android.os.Bundle
import android.view.MenuItem
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.W_2
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.DispatchingFunction
import app.chat.ui.ContactsAdapter
import data.ChatRepository
import app.restore.ActivityContext
import app.ui.MeetingListLoader
import app.ui.MeetingMenuClickListener
import app.ui.listeners.ClickListener
import com.google.android.material.appbar.MaterialToolbar
import edgetoedge.ToolbarInsets
import coroutines.CoroutineLauncher

class MeetingListActivity : ActivityContext() {
    lateinit var repository: ChatRepository
    lateinit var meetingAdapter: ContactsAdapter
    lateinit var loadingIndicator: ProgressBar
    lateinit var statusText: TextView
    lateinit var menuCreate: MenuItem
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
        menuCreate = toolbar.menu.add("发起会议").apply { setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); isEnabled = false }
            .apply { setOnMenuItemClickListener(MeetingMenuClickListener(this@MeetingListActivity, 0)) }
        toolbar.menu.add("刷新").setOnMenuItemClickListener(MeetingMenuClickListener(this, 1))
        loadingIndicator = findViewById(R.id.loadingIndicator)
        statusText = findViewById(R.id.statusText)
        meetingAdapter = ContactsAdapter(DispatchingFunction(8, this))
        findViewById<RecyclerView>(R.id.recyclerView).apply { layoutManager = LinearLayoutManager(1); adapter = meetingAdapter }
    }

    /**
     * Reloads each time the screen comes back, so meetings created or ended elsewhere show up.
     */
    override fun onResume() { super.onResume(); loadMeetings() }

    fun loadMeetings() {
        // Stops overlapping loads from resuming and refreshing at the same time.
        if (isLoading) return
        isLoading = true
        loadingIndicator.visibility = android.view.View.VISIBLE
        menuCreate.isEnabled = false
        CoroutineLauncher.launch(W_2.e(this), null, MeetingListLoader(this, null), 3)
    }

    companion object { const val NO_FLAGS = 0 }
}
