/*
 * Builds a group-member management screen in code and drives paged member loading from it. buildUi
 * lays out the views, wires listeners and a lifecycle observer, sets the content view and then
 * calls reloadAll. reloadAll restarts the role load and resets the member list, and loadMembers
 * launches LoadMembersCoroutine for each page. The paging fields and memberList are shared between
 * these methods and the coroutines launched in the activity's lifecycleScope. In owner mode the
 * mute-all and transfer buttons are hidden.
 */
package app.ui

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.ChatRunnable
import app.chat2.ChatRepository
import app.model.RoomProfileMember
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class GroupManagePanel(
    val activity: AppCompatActivity,
    val repository: ChatRepository,
    val roomId: String,
    val ownerMode: Boolean,
    val onChanged: () -> Unit
) {
    /**
     * Pixels per dp, read once; dp() multiplies by it.
     */
    val density = activity.resources.displayMetrics.density

    val rootLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(20), dp(20), dp(20))
    }
    val searchInput = EditText(activity).apply {
        hint = "\u641C\u7D22\u7FA4\u6210\u5458"
        setSingleLine(true)
    }
    val countText = TextView(activity).apply {
        textSize = 14f
        setPadding(0, dp(8), 0, dp(8))
    }
    val muteAllButton = Button(activity).apply { text = "\u5168\u5458\u7981\u8A00" }
    val membersList = RecyclerView(activity)
    val loadMoreButton = Button(activity).apply { text = "\u52A0\u8F7D\u66F4\u591A" }
    internal val adapter = MemberListAdapter(this)
    val mainHandler = Handler(Looper.getMainLooper())

    var query = ""
    var pageOffset = 0
    var hasMore = false
    /**
     * Set by loadMembers before each launch; while true, load-more requests are ignored.
     */
    var loading = false
    var refreshing = false
    var endReached = false
    var reloadJob: Job? = null
    var loadJob: Job? = null
    var muteAllPending = false
    val memberList = ArrayList<RoomProfileMember>()
    var pendingSearch: ChatRunnable? = null
    val transferButton = Button(activity).apply {
        text = "\u8F6C\u8BA9\u7FA4\u4E3B  \u203A"
        visibility = View.GONE
    }

    /**
     * Truncates toward zero: with density 2.625, dp(12) is 31.5 and becomes 31 pixels.
     */
    fun dp(i: Int) = (i * density).toInt()

    /** Rounded white card behind a view, as used for the member rows. */
    fun applyCardBackground(view: View) = applyCardBackground(this, view)

    /**
     * Cancels the previous role load so only the newest job is kept in reloadJob, disables
     * mute-all and hides transfer until other code changes them back, then reloads the first page.
     */
    fun reloadAll() {
        reloadJob?.cancel(null)
        refreshing = false
        muteAllButton.isEnabled = false
        transferButton.visibility = View.GONE
        adapter.reload()
        reloadJob = activity.lifecycleScope.launch(block = RoomRoleLoader(this))
        loadMembers(reset = true)
    }

    fun loadMembers(reset: Boolean) {
        // A non-reset request is dropped while a page is loading or when hasMore is false; a reset
        // skips both checks.
        if (!reset) {
            val currentLoading = loading
            if (currentLoading || !hasMore) return
        }
        if (reset) {
            // Cancels any page load still running before clearing memberList, then refreshes the
            // adapter so the list shows empty.
            loadJob?.cancel(null)
            pageOffset = 0
            hasMore = false
            endReached = false
            memberList.clear()
            adapter.reload()
        }
        loading = true
        // The load-more button stays disabled with a loading label until other code resets it,
        // which blocks repeated taps.
        loadMoreButton.isEnabled = false
        loadMoreButton.text = "\u52A0\u8F7D\u4E2D\u2026"
        countText.text = if (reset) "\u6B63\u5728\u52A0\u8F7D\u7FA4\u6210\u5458\u2026" else "\u6B63\u5728\u52A0\u8F7D\u66F4\u591A\u2026"
        // The returned job is kept so a later reset can cancel it.
        loadJob = activity.lifecycleScope.launch(block = LoadMembersCoroutine(this))
    }

    fun buildUi() {
        rootLayout.setBackgroundColor(Color.rgb(245, 247, 251))
        val backButton = TextView(activity).apply {
            text = if (ownerMode) "\u2039  \u9009\u62E9\u65B0\u7FA4\u4E3B" else "\u2039  \u7FA4\u7BA1\u7406"
            textSize = 22f
            setTextColor(Color.rgb(30, 41, 59))
            setPadding(0, dp(12), 0, dp(20))
            // Listener code 0 is this back row; codes 1 and 2 below go to the transfer and
            // mute-all buttons.
            setOnClickListener(GroupPanelClickListener(this@GroupManagePanel, 0))
        }
        rootLayout.addView(backButton)

        membersList.clipToPadding = false
        membersList.setPadding(0, dp(12), 0, dp(12))
        countText.setTextColor(Color.rgb(100, 116, 139))
        // Gives the three buttons the same rounded white card and text style.
        listOf(muteAllButton, transferButton, loadMoreButton).forEach { button ->
            applyCardBackground(this, button)
            button.isAllCaps = false
            button.textSize = 15f
            button.setTextColor(Color.rgb(32, 115, 165))
            button.elevation = 0f
        }
        applyCardBackground(this, searchInput)
        searchInput.setPadding(dp(14), 0, dp(14), 0)
        rootLayout.addView(searchInput, LinearLayout.LayoutParams(MATCH_PARENT, dp(52)))
        rootLayout.addView(countText, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        rootLayout.addView(muteAllButton, LinearLayout.LayoutParams(MATCH_PARENT, dp(54)).apply { topMargin = dp(8) })
        rootLayout.addView(transferButton, LinearLayout.LayoutParams(MATCH_PARENT, dp(54)).apply { topMargin = dp(8); bottomMargin = dp(8) })
        transferButton.setOnClickListener(GroupPanelClickListener(this, 1))
        // Choosing a new owner hides the management actions
        if (ownerMode) {
            muteAllButton.visibility = View.GONE
            transferButton.visibility = View.GONE
        }
        muteAllButton.setOnClickListener(GroupPanelClickListener(this, 2))
        membersList.layoutManager = LinearLayoutManager(activity)
        membersList.adapter = adapter
        // Zero height with weight 1 lets the list fill the space left between the upper views and
        // the load-more button.
        rootLayout.addView(membersList, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        rootLayout.addView(loadMoreButton, LinearLayout.LayoutParams(MATCH_PARENT, dp(54)).apply { topMargin = dp(8); bottomMargin = dp(8) })
        loadMoreButton.setOnClickListener { loadMembers(reset = false) }
        searchInput.addTextChangedListener(TextWatchers(1, this))
        activity.lifecycle.addObserver(CleanupObserver(this))
        // The content view is set before reloadAll, so the first load starts with the layout
        // already shown.
        activity.setContentView(rootLayout)
        muteAllButton.isEnabled = false
        reloadAll()
    }

    companion object {
        @JvmStatic
        fun applyCardBackground(panel: GroupManagePanel, view: View) {
            val drawable = GradientDrawable()
            drawable.setColor(Color.WHITE)
            drawable.cornerRadius = panel.dp(12).toFloat()
            view.background = drawable
        }
    }
}
