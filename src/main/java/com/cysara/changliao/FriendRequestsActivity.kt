/*
 * Lists either incoming friend requests or requests to join groups, chosen by the intent's "type"
 * extra, and lets the user accept or reject each. Both adapters are built, but only the one for
 * the current mode is attached to the list. loadRequests reloads that list on every resume, and
 * whenever the dispatcher reports a friend-request or group-invite change while the screen is in
 * front. A successful accept or reject also reloads it.
 */
package com.cysara.changliao

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import app.chat2.ChatRepository
import kotlinx.coroutines.launch
import app.notify.EventDispatcher
import ui.RequestAdapter

class FriendRequestsActivity : AppCompatActivity() {

    lateinit var repository: ChatRepository
    lateinit var adapter: RequestAdapter
    lateinit var groupAdapter: RequestAdapter
    lateinit var progressBar: ProgressBar
    private lateinit var emptyView: TextView
    val emptyText: TextView get() = emptyView
    /**
     * True only for the exact value "groups"; a missing or other value gives the friend-request
     * mode.
     */
    val isGroupRequests: Boolean by lazy {
        intent.getStringExtra("type") == "groups"
    }

    /**
     * Either event reloads the current mode's list; the second argument is ignored.
     */
    private val refreshListener: (String, String) -> Unit = { type, _ ->
        if (type == "friend_requests_updated" || type == "group_invites_updated") {
            loadRequests()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_friend_requests)
        repository = ChatRepository(this)
        progressBar = findViewById(R.id.progressBar)
        emptyView = findViewById(R.id.emptyView)

        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        // Group actions go through handleJoinRequest and friend actions through the friend-request
        // calls; each adapter gets only its own callback.
        groupAdapter = RequestAdapter(onGroupAction = { item, accept -> handleGroupAction(item, accept) })
        if (isGroupRequests) {
            findViewById<MaterialToolbar>(R.id.toolbar).title = "入群申请"
        }

        adapter = RequestAdapter(onFriendAction = { item, accept -> handleAction(item, accept) })
        findViewById<RecyclerView>(R.id.requestsRecycler).apply {
            layoutManager = LinearLayoutManager(this@FriendRequestsActivity)
            adapter = if (isGroupRequests) groupAdapter else this@FriendRequestsActivity.adapter
        }
    }

    override fun onResume() {
        super.onResume()
        // Registered here and removed in onPause, so events arrive only while the screen is
        // resumed. The reload that follows picks up anything missed while paused.
        EventDispatcher.addListener(refreshListener)
        loadRequests()
    }

    override fun onPause() {
        EventDispatcher.removeListener(refreshListener)
        super.onPause()
    }

    fun loadRequests() {
        // Each call launches its own load, so a resume and an event close together can run two
        // loads, and each submits its own result.
        lifecycleScope.launch {
            if (isGroupRequests) {
                loadGroupRequests()
            } else {
                loadFriendRequests()
            }
        }
    }

    private suspend fun loadFriendRequests() {
        progressBar.visibility = View.VISIBLE
        emptyView.visibility = View.GONE
        // A missing display name falls back to the username. On failure the old list stays and the
        // empty text stays hidden; the spinner is hidden either way.
        runCatching { repository.fetchFriendRequests().getOrThrow().map { FriendRequestItem(it.id, it.displayName ?: it.username) } }.onSuccess { items ->
            adapter.submitList(items)
            emptyView.text = "暂无好友申请"
            emptyView.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        }.onFailure { error ->
            Toast.makeText(this@FriendRequestsActivity, error.message ?: "加载好友申请失败", Toast.LENGTH_SHORT).show()
        }
        progressBar.visibility = View.GONE
    }

    private suspend fun loadGroupRequests() {
        progressBar.visibility = View.VISIBLE
        emptyView.visibility = View.GONE
        // A blank display name falls back to the username, and the group title is carried in the
        // item's message field.
        runCatching { repository.getGroupJoinRequests().getOrThrow().map { FriendRequestItem(it.id, it.displayName.ifBlank { it.username }, it.roomId, it.groupTitle) } }.onSuccess { items ->
            groupAdapter.submitList(items)
            emptyView.text = "暂无入群申请"
            emptyView.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        }.onFailure { error ->
            Toast.makeText(this@FriendRequestsActivity, error.message ?: "加载入群申请失败", Toast.LENGTH_SHORT).show()
        }
        progressBar.visibility = View.GONE
    }

    private fun handleAction(item: FriendRequestItem, accept: Boolean) {
        // The loading state is keyed by item.loadingKey and is cleared after success or failure.
        adapter.setLoading(item.loadingKey, loading = true)
        lifecycleScope.launch {
            runCatching {
                if (accept) {
                    repository.acceptFriendRequest(item.requestId).getOrThrow()
                } else {
                    repository.rejectFriendRequest(item.requestId)
                }
            }.onSuccess {
                Toast.makeText(
                    this@FriendRequestsActivity,
                    if (accept) "已添加 ${item.name}" else "已拒绝 ${item.name}",
                    Toast.LENGTH_SHORT
                ).show()
                // The list is reloaded from the repository only after a successful action.
                loadRequests()
            }.onFailure { error ->
                Toast.makeText(this@FriendRequestsActivity, error.message ?: "好友申请操作失败", Toast.LENGTH_SHORT).show()
            }
            adapter.setLoading(item.loadingKey, loading = false)
        }
    }

    private fun handleGroupAction(item: FriendRequestItem, accept: Boolean) {
        groupAdapter.setLoading(accept, loading = true)
        lifecycleScope.launch {
            runCatching {
                if (accept) {
                    // Accept and reject make the same call, differing only in the flag.
                    repository.handleJoinRequest(item.roomId, item.requestId, true).getOrThrow()
                } else {
                    repository.handleJoinRequest(item.roomId, item.requestId, false).getOrThrow()
                }
            }.onSuccess {
                Toast.makeText(
                    this@FriendRequestsActivity,
                    if (accept) "已同意入群申请" else "已拒绝入群申请",
                    Toast.LENGTH_SHORT
                ).show()
                loadRequests()
            }.onFailure { error ->
                Toast.makeText(this@FriendRequestsActivity, error.message ?: "入群申请操作失败", Toast.LENGTH_SHORT).show()
            }
            groupAdapter.setLoading(accept, loading = false)
        }
    }

}

/**
 * One row of the request list: a friend request (requestId) or a request to join one of my groups
 * (roomId with the request's id). [loadingKey] keys the row's busy state in RequestAdapter.
 */
data class FriendRequestItem(val requestId: Long, val name: String, val roomId: String = "", val message: String = "") {
    /**
     * Exposes requestId as the key, so a row's busy state follows its request id.
     */
    val loadingKey: Any get() = requestId
}
