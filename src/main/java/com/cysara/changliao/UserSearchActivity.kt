/*
 * Searches for a user by a numeric code or for a group by its ID or link, and routes the hits to a
 * profile, a chat, a friend request or a group application. Every text change and IME action goes
 * through scheduleSearch, which cancels the running job and launches search in lifecycleScope.
 * search picks a branch from the shape of the query, asks ChatRepository, and writes the answer
 * into the adapter's groups, userResults and pendingUser fields. Adapter row callbacks are turned
 * into a SearchResult by resultOf, whose user code comes from pendingUser, so a user row only
 * makes sense after a successful code lookup. The hint is refreshed asynchronously from the group
 * config.
 */
package com.cysara.changliao

import app.model.UserSummary
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.addTextChangedListener
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.appcompat.app.AppCompatActivity
import app.chat2.ChatRepository
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.TextInputEditText
import app.model.DiscoverableGroup
import com.cysara.changliao.data.model.SearchResult
import insets.ToolbarInsets
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.ui.SearchResultAdapter

class UserSearchActivity : AppCompatActivity() {
    lateinit var repository: ChatRepository
    lateinit var adapter: SearchResultAdapter
    lateinit var progressBar: ProgressBar
    lateinit var stateText: TextView
    /**
     * The latest launched search, kept so the next scheduleSearch can cancel it before starting
     * another.
     */
    var searchJob: Job? = null
    var query = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_search)
        repository = ChatRepository(this)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = "添加好友 / 加入群聊"
        ToolbarInsets.applyInsets(this, findViewById<View>(R.id.mainAppBar), findViewById(R.id.searchResultList))
        toolbar.setNavigationOnClickListener { onBackPressed() }
        progressBar = findViewById(R.id.progress)
        stateText = findViewById(R.id.resultText)

        // Both callbacks receive a UserSummary; resultOf wraps it as a NOT_ADDED result, so row
        // clicks from these callbacks reach openUserItem and onAddFriend in that form.
        adapter = SearchResultAdapter(
            { item -> openUserItem(resultOf(item)) },
            { item -> onAddFriend(resultOf(item)) }
        )
        adapter.onApplyGroup = ::applyGroup
        adapter.onClick = app.ui.RoomEventHandler(5, this)

        val list = findViewById<RecyclerView>(R.id.searchResultList)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter

        val input = findViewById<TextInputEditText>(R.id.keywordInput)
        // Each keystroke reschedules, so while typing "1234567890" only the last job is left
        // uncancelled; earlier ones stop at their next cancellation point.
        input.addTextChangedListener {
            scheduleSearch(it?.toString().orEmpty())
        }
        // 回车即搜索
        input.setOnEditorActionListener { _, actionId, event ->
            val isEnter = (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
            // Search, Done and Go actions, or a hardware Enter key-down, rerun the current text;
            // returning true consumes the event so the IME does not act on it as well.
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                || actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_GO
                || isEnter
            ) {
                scheduleSearch(input.text?.toString().orEmpty())
                true
            } else false
        }
        input.requestFocus()
        input.hint = "输入用户编码添加好友，或输入群 ID（G 开头）搜索群聊"
        // openUserItem passes a group's ID here when it reopens this screen for a group row.
        intent.getStringExtra("groupQuery")?.let {
            // setText 会触发 TextWatcher，从而发起搜索
            input.setText(it)
        }

        // ── 根据群配置动态更新 hint：群级别达到 useLevel（默认 2）才显示群聊提示 ───────
        lifecycleScope.launch {
            // getOrNull turns a failed request into a null config, which then compares 0 against
            // the default 2 and shows the user-only hint; with groupLevel 3 and useLevel 2 the
            // group hint is shown.
            val groupCfg = repository.getGroupConfig().getOrNull()
            runOnUiThread {
                val keywordInput = findViewById<TextInputEditText>(R.id.keywordInput)
                if ((groupCfg?.groupLevel ?: 0) >= (groupCfg?.useLevel ?: 2)) {
                    keywordInput.hint = "输入用户编码添加好友，或输入群 ID（G 开头）搜索群聊"
                } else {
                    keywordInput.hint = "输入用户编码添加好友"
                }
            }
        }
    }

    suspend fun search(q: String) {
        progressBar.visibility = View.VISIBLE
        stateText.visibility = View.GONE
        query = q
        // The branches are checked in order, and the group branch is tried first.
        when {
            // Regex.matches needs the whole string to match: "g12345678" (G plus eight digits,
            // case ignored) is a group ID, while "G1234567" with seven digits falls through to the
            // other branches.
            q.contains("matrix-im://group/")
                    || Regex("(?i)^G[0-9]{8,18}$").matches(q) -> {
                // 精确搜索群详情
                val result = repository.searchGroups(q)
                result.onSuccess { groups ->
                    adapter.groups = groups
                    adapter.userResults = emptyList()
                    adapter.pendingUser = null
                    adapter.notifyDataSetChanged()
                    // The message is always set but only shown when the group list is empty.
                    stateText.text = "未找到群聊，请确认完整群 ID"
                    stateText.visibility = if (groups.isEmpty()) View.VISIBLE else View.GONE
                }.onFailure { error ->
                    adapter.setUsers(emptyList())
                    stateText.text = error.message ?: "搜索失败"
                    stateText.visibility = View.VISIBLE
                }
            }
            // Exactly ten digits with a non-zero first digit: "1234567890" is looked up, while
            // "0123456789" or an eleven-digit string reaches the else branch.
            Regex("[1-9][0-9]{9}").matches(q) -> {
                // 精确搜索用户信息
                val result = repository.lookupUserByCode(q)
                result.onSuccess { userInfo ->
                    adapter.pendingUser = q to userInfo
                    adapter.userResults = emptyList()
                    adapter.groups = emptyList()
                    adapter.notifyDataSetChanged()
                    stateText.visibility = View.GONE
                }.onFailure { error ->
                    adapter.setUsers(emptyList())
                    stateText.text = error.message ?: "未找到该用户编码"
                    stateText.visibility = View.VISIBLE
                    Toast.makeText(this, error.message ?: "搜索失败", Toast.LENGTH_SHORT).show()
                }
            }
            else -> {
                adapter.setUsers(emptyList())
                stateText.text = "请输入用户编码"
                stateText.visibility = View.VISIBLE
            }
        }
        progressBar.visibility = View.GONE
    }

    /** The IME search action's entry (UserSearchEditorListener). */
    fun onQueryChanged(text: String) = scheduleSearch(text)

    fun scheduleSearch(text: String) {
        // Cancelled even for blank text, so clearing the field stops a running search but leaves
        // the last results on screen. A cancelled search never reaches its own line hiding the
        // spinner, so it is hidden here; a new search shows it again.
        searchJob?.cancel()
        progressBar.visibility = View.GONE
        // Trimming means "  1234567890 " is searched as "1234567890", and whitespace-only text
        // launches nothing.
        val q = text.trim()
        if (q.isNotBlank()) {
            searchJob = lifecycleScope.launch { search(q) }
        }
    }

    /**
     * SELF and NOT_ADDED open the profile by code; FRIEND opens the chat for its room, titled with
     * the display name or else the username; any other result reopens this screen with the group
     * ID as its query.
     */
    private fun openUserItem(item: SearchResult) {
        var intent: Intent
        when (item.result) {
            SearchResult.SELF -> {
                // 是自己
                intent = Intent(this, ProfileActivity::class.java)
                    .putExtra("code", item.user!!.meCode)
            }
            SearchResult.FRIEND -> {
                // 已是好友
                intent = ChatActivity.createIntent(this, item.user!!.roomId!!, item.user.displayName ?: item.user.username)
            }
            SearchResult.NOT_ADDED -> {
                // 未添加
                intent = Intent(this, ProfileActivity::class.java)
                    .putExtra("code", item.user!!.meCode)
            }
            else -> intent = Intent(this, UserSearchActivity::class.java)
                .putExtra("groupQuery", item.group!!.groupId)
                .putExtra("autoSearch", false)
        }
        startActivity(intent)
    }

    /**
     * The friend request is sent to the code taken from pendingUser by resultOf; on success
     * pendingUser is cleared and the list redrawn, and on failure the list is left as it was.
     */
    private fun onAddFriend(item: SearchResult) {
        lifecycleScope.launch {
            repository.addFriend(item.user!!.meCode).onSuccess {
                Toast.makeText(this@UserSearchActivity, "已发送好友申请", Toast.LENGTH_SHORT).show()
                adapter.pendingUser = null
                adapter.notifyDataSetChanged()
            }.onFailure {
                Toast.makeText(this@UserSearchActivity, it.message ?: "添加失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** A user row the adapter hands back, as this screen's result: the user found by the code last searched. */
    private fun resultOf(user: UserSummary) = SearchResult(
        SearchResult.NOT_ADDED,
        SearchResult.User(adapter.pendingUser?.first.orEmpty(), user.username, user.displayName, user.avatarUrl),
    )

    /**
     * Applies to join the group's room and only shows a toast; the list is not changed on success
     * or failure.
     */
    private fun applyGroup(group: DiscoverableGroup) {
        lifecycleScope.launch {
            repository.applyToGroup(group.roomId).onSuccess {
                Toast.makeText(this@UserSearchActivity, "已发送入群申请", Toast.LENGTH_SHORT).show()
            }.onFailure {
                Toast.makeText(this@UserSearchActivity, it.message ?: "申请失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    companion object {
        const val defaultFlags = 0
    }
}
