/*
 * Backs a RecyclerView in one of three fixed modes chosen by the public constructor used: mode 0
 * is a list of forward targets with checkboxes, mode 1 is full-size zoomable image pages loaded
 * from paths, and mode 2 is a conversation list. The private constructor stores the two callbacks
 * and the item list as untyped fields. onCreateViewHolder and onBindViewHolder cast them back
 * according to the stored mode, so each field's real type depends on which constructor built the
 * adapter. Avatars and images load asynchronously through Coil's shared image loader, and
 * submitConversations refills the list in place and redraws it.
 */
package app.ui

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import app.api.ApiUrls
import app.chat.DispatchingFunction
import coil.Coil
import coil.request.ImageRequest
import com.cysara.changliao.ImagePreviewActivity
import com.cysara.changliao.R
import app.model.ConversationItem
import app.chat.ui.ChatViewHolder
import app.chat.ui.SessionMenuFunction
import app.chat.ui.ZoomImageView

/**
 * The callback and list slots are typed Any, so a mismatch between the mode and the objects passed
 * in only shows up as a ClassCastException at create or bind time.
 */
class ChatListAdapter private constructor(
    private val viewType: Int,
    private val forwardListener: Any,
    private val toggleListener: Any,
    private val items: List<Any?>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Mode 0 starts with an empty mutable list, which submitConversations can refill in place.
     */
    constructor(isSelected: DispatchingFunction, onToggle: ForwardTargetToggleListener) : this(
        viewType = 0,
        forwardListener = isSelected,
        toggleListener = onToggle,
        items = mutableListOf()
    )

    constructor(
        onItemClick: DispatchingFunction,
        onItemLongClick: SessionMenuFunction
    ) : this(
        viewType = 2,
        forwardListener = onItemClick,
        toggleListener = onItemLongClick,
        items = mutableListOf()
    )

    /**
     * Mode 1 keeps the caller's path list as given, and the progress bar travels in the toggle
     * slot.
     */
    constructor(
        activity: ImagePreviewActivity,
        progressBar: ProgressBar,
        imagePaths: List<String>
    ) : this(
        viewType = 1,
        forwardListener = activity,
        toggleListener = progressBar,
        items = imagePaths
    )

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Switches on the adapter's stored mode rather than the viewType argument, so every row in
        // one adapter gets the same holder kind; any mode other than 0 or 2 falls through to the
        // image branch.
        return when (this.viewType) {
            0 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_forward_target, parent, false)
                SelectableViewHolder(
                    view,
                    forwardListener as DispatchingFunction,
                    toggleListener as ForwardTargetToggleListener
                )
            }
            2 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_conversation, parent, false)
                ChatViewHolder(view, forwardListener as DispatchingFunction, toggleListener as SessionMenuFunction)
            }
            else -> {
                val context = parent.context
                // Image pages are built in code and match the parent in both directions, so each
                // page fills the whole list area.
                val imageView = ZoomImageView(context).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                }

                imageView.setOnClickListener(ImagePreviewClickListener(forwardListener as ImagePreviewActivity, 2))

                ImageItemHolder(imageView)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (viewType) {
            0 -> {
                val holder = holder as SelectableViewHolder
                val target = items[position] as ForwardTarget
                holder.subtitleView.text = target.name
                // Selection is read from the holder by room id on every bind, so a recycled row
                // never keeps the previous target's checkbox state.
                holder.checkBox.isChecked = holder.isSelected(target.roomId) as Boolean

                val ctx = holder.itemView.context
                val colorInt = ctx.getColor(target.avatarColor)
                val tint = ColorStateList.valueOf(colorInt)
                holder.titleView.backgroundTintList = tint
                // Letter fallback: the first character of the name, for example "Bob" gives "B",
                // and an empty name gives "?".
                holder.titleView.text = target.name.firstOrNull()?.toString() ?: "?"

                // A blank URL counts as no avatar, so the avatar view is hidden and the tinted
                // letter stays visible.
                val avatarUrl = target.avatarUrl?.takeIf { it.isNotBlank() }
                if (avatarUrl != null) {
                    holder.avatarView.visibility = View.VISIBLE
                    val baseUrl = ApiUrls.baseUrl.trimEnd('/')
                    val suffix = avatarUrl.trimStart('/')
                    val url = if (avatarUrl.startsWith("http")) avatarUrl else "$baseUrl/$suffix"
                    val imageLoader = Coil.imageLoader(holder.avatarView.context)
                    val request = ImageRequest.Builder(holder.avatarView.context)
                        .data(url)
                        .target(holder.avatarView)
                        .build()
                    imageLoader.enqueue(request)
                } else {
                    holder.avatarView.visibility = View.GONE
                }

                // The listener is set again on every bind so it captures this row's current target
                // rather than a recycled one.
                holder.itemView.setOnClickListener(ActionClickListener(2, holder, target))
            }
            1 -> {
                val holder = holder as ImageItemHolder
                val progressBar = toggleListener as ProgressBar
                // The shared progress bar is shown at the start of each page bind, and
                // ImageLoadCallback receives it along with the activity.
                progressBar.visibility = View.VISIBLE
                val path = items[position]
                val imageView = holder.image
                val imageLoader = Coil.imageLoader(imageView.context)
                val request = ImageRequest.Builder(imageView.context)
                    .data(path)
                    .target(imageView)
                    .listener(ImageLoadCallback(progressBar, forwardListener as ImagePreviewActivity, progressBar, 0))
                    .build()
                imageLoader.enqueue(request)
            }
            else -> {
                val chatHolder = holder as ChatViewHolder
                val item = items[position] as ConversationItem

                val colorInt = chatHolder.itemView.context.getColor(item.avatarColor)
                val tintList = ColorStateList.valueOf(colorInt)
                chatHolder.letterView.backgroundTintList = tintList
                // The two reserved ids get no letter, and every other row uses the same
                // first-character fallback as mode 0.
                chatHolder.letterView.text = when (item.id) {
                    "__archived_messages__" -> ""
                    "__archive_back__" -> ""
                    else -> item.name.firstOrNull()?.toString() ?: "?"
                }

                val avatarUrl = item.avatarUrl?.takeIf { it.isNotBlank() }
                if (avatarUrl != null) {
                    chatHolder.avatarView.visibility = View.VISIBLE
                    val fullUrl = if (avatarUrl.startsWith("http")) avatarUrl
                    else ApiUrls.baseUrl + avatarUrl.trimStart('/')
                    val imageLoader = Coil.imageLoader(chatHolder.avatarView.context)
                    val req = ImageRequest.Builder(chatHolder.avatarView.context)
                        .data(fullUrl)
                        .target(chatHolder.avatarView)
                        .build()
                    imageLoader.enqueue(req)
                } else {
                    chatHolder.avatarView.visibility = View.GONE
                }

                chatHolder.nameView.text = if (item.pinned && item.id != "__archive_back__") "" + item.name else item.name
                chatHolder.previewView.text = item.preview
                chatHolder.timeView.text = item.time

                chatHolder.mutedView.visibility = if (item.muted) View.VISIBLE else View.GONE
                // A count of zero or less hides the badge. Counts above 99 are capped in the text,
                // so 150 shows "99+". Muted rows use the unread_muted tint.
                if (item.unreadCount > 0) {
                    chatHolder.unreadView.visibility = View.VISIBLE
                    chatHolder.unreadView.text = if (item.unreadCount > 99) "99+" else "${item.unreadCount}"
                    val bgColor = if (item.muted) R.color.unread_muted else R.color.unread_normal
                    chatHolder.unreadView.backgroundTintList =
                        ColorStateList.valueOf(chatHolder.itemView.context.getColor(bgColor))
                } else {
                    chatHolder.unreadView.visibility = View.GONE
                }

                // Click and long-click handlers are rebuilt per bind with this row's holder and
                // item.
                chatHolder.itemView.setOnClickListener(ActionClickListener(17, chatHolder, item))
                chatHolder.itemView.setOnLongClickListener(LongClickHandler(2, chatHolder, item))
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun submitConversations(data: List<ConversationItem>) {
        // This cast only holds when the list is the one created by mutableListOf in the mode 0 or
        // mode 2 constructors. The list is cleared and refilled in place, so the adapter keeps the
        // same instance.
        val conversations = items as ArrayList<ConversationItem>
        // The old rows are indexed by id before the clear. If ids repeat in the old list,
        // associateBy keeps the last one.
        val prevById = conversations.associateBy { it.id }
        conversations.clear()
        conversations.addAll(data.map { newItem ->
            val prev = prevById[newItem.id]
            // Keep the newer last message already shown when the incoming item is older.
            if (prev != null && newItem.lastMessageTs > 0L && prev.lastMessageTs > newItem.lastMessageTs) {
                // Only the listed metadata comes from the new item; everything else, including the
                // message fields, stays from prev. For example, with prev at ts 2000 and new at
                // 1500, prev's message is kept under the new name and flags. A new ts of 0 always
                // takes the new item whole.
                prev.copy(
                    name = newItem.name,
                    avatarColor = newItem.avatarColor,
                    avatarUrl = newItem.avatarUrl,
                    isGroup = newItem.isGroup,
                    pinned = newItem.pinned,
                    muted = newItem.muted,
                    archived = newItem.archived,
                    accountCancelled = newItem.accountCancelled
                )
            } else {
                newItem
            }
        }.sortedWith(compareByDescending<ConversationItem> { it.pinned }
            .thenByDescending { it.lastMessageTs }))
        // The whole list is rebound because rows may have moved or changed anywhere after the
        // re-sort.
        notifyDataSetChanged()
    }
}
