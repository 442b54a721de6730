package com.cysara.changliao

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.DispatchingFunction
import app.chat.ui.ContactsAdapter
import app.chat2.ChatRepository
import app.ui.MyGroupsLoader
import app.ui.listeners.ClickListener
import insets.ToolbarInsets
import kotlinx.coroutines.launch

/** The groups I belong to (MyGroupsLoader); a row opens the group chat (DispatchingFunction 9). */
class MyGroupsActivity : AppCompatActivity() {
    lateinit var repository: ChatRepository
    lateinit var adapter: ContactsAdapter
    lateinit var statusText: View
    lateinit var loadingBar: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_groups)
        repository = ChatRepository(this)
        statusText = findViewById(R.id.myGroupsStatus)
        loadingBar = findViewById(R.id.myGroupsLoading)
        ToolbarInsets.applyInsets(this, findViewById<View>(R.id.myGroupsHeader), findViewById(R.id.myGroupsList))
        findViewById<View>(R.id.myGroupsBack).setOnClickListener(ClickListener(8, this))
        val rowClick = DispatchingFunction(9, this)
        adapter = ContactsAdapter { rowClick.invoke(it) }
        findViewById<RecyclerView>(R.id.myGroupsList).apply {
            layoutManager = LinearLayoutManager(this@MyGroupsActivity)
            adapter = this@MyGroupsActivity.adapter
        }
    }

    override fun onResume() {
        super.onResume()
        loadingBar.visibility = View.VISIBLE
        lifecycleScope.launch { MyGroupsLoader(this@MyGroupsActivity).load() }
    }
}
