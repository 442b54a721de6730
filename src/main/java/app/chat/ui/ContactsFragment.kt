/*
 * Shows the user's contacts with friend-request and group-request badges. It paints a cached copy
 * from SharedPreferences first, then refreshes from the server. On each resume, refreshContacts
 * fetches the group request count and the contacts version. It calls loadContacts only when
 * nothing has loaded yet or the version differs from the cached one. loadContacts fetches friends,
 * requests and the current user, updates the list and badges, and writes results back to the
 * cache. Every cache key is scoped by server address and user id.
 */
package app.chat.ui

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.api.ApiClient
import app.chat2.ChatRepository
import app.model.FriendSummary
import app.model.ListItem
import app.notify.EventDispatcher
import app.ui.RoomEventHandler
import com.google.gson.reflect.TypeToken
import com.cysara.changliao.ChatActivity
import com.cysara.changliao.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ContactsFragment : Fragment() {

    private lateinit var repository: ChatRepository
    private lateinit var adapter: ContactsAdapter
    private lateinit var requestBadge: TextView
    private lateinit var groupRequestBadge: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var createGroupButton: View
    /**
     * Read again on each access; requireContext throws if the fragment is not attached.
     */
    private val prefs: SharedPreferences
        get() = requireContext().getSharedPreferences("im_contacts_cache", Context.MODE_PRIVATE)
    /**
     * Set once a list is shown from cache or network. While false, refreshContacts reloads
     * whatever the version, and loadContacts shows the spinner.
     */
    private var contactsLoaded = false
    /**
     * Holds the one running refresh, so a new refresh can cancel the previous one.
     */
    private var syncJob: Job? = null
    private val friendListEvents = RoomEventHandler(7, this)
    /**
     * Kept in a field so that onResume and onPause pass the same function object to addListener
     * and removeListener.
     */
    private val friendListListener: (String, String) -> Unit = { name, data -> friendListEvents(name, data) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_contacts_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        repository = ChatRepository(requireContext())
        progressBar = view.findViewById(R.id.progressBar)
        requestBadge = view.findViewById(R.id.requestCount)
        groupRequestBadge = view.findViewById(R.id.groupReqCount)

        // 初始化 RecyclerView
        adapter = ContactsAdapter { item ->
            when (item) {
                is ListItem.ContactItem -> {
                    // 跳转到聊天详情
                    lifecycleScope.launch {
                        // The spinner covers the whole openPrivateChat call. On failure, the
                        // exception message is shown in a toast.
                        progressBar.visibility = View.VISIBLE
                        val result = repository.openPrivateChat(item.id)
                        progressBar.visibility = View.GONE
                        result.onSuccess { room ->
                            val intent = ChatActivity.createIntent(
                                requireContext(), room.roomId, item.name
                            )
                            startActivity(intent)
                        }
                        result.onFailure { e -> Toast.makeText(requireContext(), e.message, Toast.LENGTH_SHORT).show() }
                    }
                }
                else -> {}
            }
        }

        val rv = view.findViewById<RecyclerView>(R.id.recyclerView)
        rv.layoutManager = LinearLayoutManager(requireContext())
        rv.adapter = adapter

        // 新朋友 / 群聊
        view.findViewById<View>(R.id.btnNewFriends).setOnClickListener {
            startActivity(NewFriendsScreen.newIntent(requireContext()))
        }
        view.findViewById<View>(R.id.btnGroupRequests).setOnClickListener {
            startActivity(GroupRequestsScreen.newIntent(requireContext()))
        }
        view.findViewById<View>(R.id.btnGroups).setOnClickListener {
            startActivity(GroupsScreen.newIntent(requireContext()))
        }
        view.findViewById<View>(R.id.btnSelectContacts).setOnClickListener {
            startActivity(ContactSelectorScreen.newIntent(requireContext()))
        }
        view.findViewById<View>(R.id.btnBlacklist).setOnClickListener {
            startActivity(MyBlacklistScreen.newIntent(requireContext()))
        }

        // 创建群聊按钮，数据加载后显示
        createGroupButton = view.findViewById(R.id.btnCreateGroup)
        // Stays hidden until a cached list exists or the current user is fetched.
        createGroupButton.visibility = View.GONE
        createGroupButton.setOnClickListener {
            startActivity(GroupCreateScreen.newIntent(requireContext()))
        }

        // 显示缓存的群申请数量
        val cachedGroupCount = prefs.getInt(cacheKey("group_pending"), 0)
        // Shows the last known group request count before the network refresh.
        setGroupRequestBadge(cachedGroupCount)

        // 先快速展示缓存，再按版本号后台刷新
        val cached = prefs.getString(cacheKey("friends"), null)
        if (cached != null) {
            // Malformed cache JSON is swallowed here. The list stays empty and contactsLoaded
            // stays false, but the badge and button below are still set from the cache.
            runCatching {
                val type = object : TypeToken<List<FriendSummary>>() {}.type
                ApiClient.instance.getGson().fromJson<List<FriendSummary>>(cached, type)
            }.onSuccess { friends ->
                adapter.setItems(toListItems(friends))
                contactsLoaded = true
            }
            val cachedReqCount = prefs.getInt(cacheKey("pending"), 0)
            requestBadge.text = cachedReqCount.toString()
            // A count of zero hides the badge.
            requestBadge.visibility = if (cachedReqCount != 0) View.VISIBLE else View.GONE
            createGroupButton.visibility = View.VISIBLE
        }
    }

    override fun onPause() {
        // Removed while paused, so events only trigger refreshes while the fragment is resumed.
        EventDispatcher.removeListener(friendListListener)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        EventDispatcher.addListener(friendListListener)
        refreshContacts()
        view?.findViewById<View>(R.id.btnSelectContacts)?.visibility = View.VISIBLE
    }

    /** 加载联系人列表 */
    private suspend fun loadContacts(currentVersion: String?) {
        // The spinner shows only when nothing is displayed yet, so a background refresh does not
        // cover the cached list.
        progressBar.visibility = if (contactsLoaded) View.GONE else View.VISIBLE

        // The three requests run one after another in this coroutine, and all must return before
        // anything is updated.
        val friendsResult = repository.fetchFriends()
        val reqResult = repository.fetchFriendRequests()
        val currentUserResult = repository.fetchCurrentUser()

        progressBar.visibility = View.GONE

        friendsResult.onSuccess { friends ->
            adapter.setItems(toListItems(friends))
            prefs.edit().putString(cacheKey("friends"), ApiClient.instance.getGson().toJson(friends)).apply()
            contactsLoaded = true
        }
        friendsResult.onFailure { e -> Toast.makeText(requireContext(), e.message, Toast.LENGTH_SHORT).show() }

        // A failed request fetch shows no message and leaves the badge at its old value.
        reqResult.onSuccess { list ->
            requestBadge.text = "${list.size}"
            requestBadge.visibility = if (list.isNotEmpty()) View.VISIBLE else View.GONE
            prefs.edit().putInt(cacheKey("pending"), list.size).apply()
        }

        currentUserResult.onSuccess { info ->
            createGroupButton.visibility = View.VISIBLE
            // Stored as true only when privileged is exactly true; null counts as false.
            prefs.edit().putBoolean(cacheKey("privileged"), info.privileged == true).apply()
        }
        currentUserResult.onFailure { e -> Toast.makeText(requireContext(), e.message, Toast.LENGTH_SHORT).show() }
        // The version is saved only when it is known and all three fetches succeeded. Otherwise
        // the next refresh sees a mismatch and reloads again.
        if (currentVersion != null && friendsResult.isSuccess && reqResult.isSuccess && currentUserResult.isSuccess) {
            prefs.edit().putString(cacheKey("version"), currentVersion).apply()
        }
    }

    // 刷新群申请数量，联系人版本变化或尚未加载时重新加载联系人
    private fun refreshContacts() {
        // Cancelling first stops two refreshes from racing to update the adapter and prefs.
        syncJob?.cancel(null)
        // This scope ends when the view is destroyed, and reading viewLifecycleOwner with no view
        // throws, hence the check in refreshPendingBadge.
        syncJob = viewLifecycleOwner.lifecycleScope.launch {
            // A failed group fetch leaves the badge as it was and the version check still runs.
            repository.fetchGroupJoinRequests().onSuccess {
                setGroupRequestBadge(it.size)
                prefs.edit().putInt(cacheKey("group_pending"), it.size).apply()
            }
            repository.fetchContactsVersion().fold(
                onSuccess = { currentVersion ->
                    val cachedVersion = prefs.getString(cacheKey("version"), null)
                    if (!contactsLoaded || currentVersion != cachedVersion) {
                        loadContacts(currentVersion)
                    }
                },
                onFailure = {
                    loadContacts(null)
                }
            )
        }
    }

    // 缓存键按服务器地址和当前用户区分
    private fun cacheKey(suffix: String): String {
        val serverUrl = app.api.ApiUrls.baseUrl
        // Without a user id, keys fall back to "anonymous", so a key looks like
        // "<baseUrl>|42|friends" or "<baseUrl>|anonymous|friends".
        val userId = repository.prefs.userId?.toString() ?: "anonymous"
        return "$serverUrl|$userId|$suffix"
    }

    private fun toListItems(friends: List<FriendSummary>): List<ListItem> {
        // An empty list still shows the friends header plus a placeholder contact row with empty
        // id and status.
        if (friends.isEmpty()) {
            return listOf(
                ListItem.SectionItem(getString(R.string.contacts_section_friends)),
                ListItem.ContactItem("", getString(R.string.contacts_empty), "", ChatUtils.avatarColor("?"), false)
            )
        }
        val items = mutableListOf<ListItem>()
        items.add(ListItem.SectionItem(getString(R.string.contacts_section_friends)))
        friends.forEach { friend ->
            val displayName = when {
                friend.accountCancelled -> "已销号"
                !friend.remark.isNullOrBlank() -> friend.remark
                else -> friend.displayName ?: friend.username
            }
            items.add(ListItem.ContactItem(
                friend.username,
                displayName,
                if (friend.accountCancelled) "该账号已销号" else getString(R.string.contacts_chat),
                ChatUtils.avatarColor(displayName),
                false,
                accountCancelled = friend.accountCancelled
            ))
        }
        return items
    }

    private fun setGroupRequestBadge(count: Int) {
        groupRequestBadge.text = when {
            // For example, 150 shows "99+", 42 shows "42", and 0 hides the badge.
            count > 99 -> "99+"
            else -> "$count"
        }
        groupRequestBadge.visibility = if (count > 0) View.VISIBLE else View.GONE
    }

    /** A friend event: reload the request badge and, when the list changed, the contacts. */
    fun refreshPendingBadge() {
        // Skipped without a view, since refreshContacts needs viewLifecycleOwner and the views.
        if (view != null) refreshContacts()
    }

    /** Opens (creating it when needed) the private chat with [username]. */
    suspend fun openChat(username: String, name: String) {
        // Touches progressBar, so the view must exist; follows the same flow as the list click
        // handler.
        progressBar.visibility = View.VISIBLE
        val result = repository.openPrivateChat(username)
        progressBar.visibility = View.GONE
        result.onSuccess { room -> startActivity(ChatActivity.createIntent(requireContext(), room.roomId, name)) }
        result.onFailure { e -> Toast.makeText(requireContext(), e.message, Toast.LENGTH_SHORT).show() }
    }
}
