/*
 * Shows one kind of search result at a time: discoverable groups, a single user found by code
 * (pendingUser), or a list of user summaries. Every row uses the item_product layout with a
 * ProductViewHolder. onBindViewHolder picks the kind by checking groups first, then pendingUser,
 * then userResults, and binds the title, subtitle, avatar and click listener. setUsers switches to
 * the user list by clearing the other two sources before a full refresh.
 */
package app.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import coil.Coil
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation
import app.model.DiscoverableGroup
import app.model.UserCodeUser
import app.model.UserSummary
import app.api.ApiUrls
import androidx.recyclerview.widget.RecyclerView
import com.cysara.changliao.R

/**
 * The default onClick routes between the two callbacks: a user whose id is 0 goes to onAddFriend,
 * and any other id goes to onOpenUser.
 */
class SearchResultAdapter(
    val onOpenUser: (UserSummary) -> Unit,
    val onAddFriend: (UserSummary) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Row taps (ActionClickListener 11 with the search keyword, ActionClickListener2 3 with the
     * looked-up code); UserSearchActivity opens the user's detail (RoomEventHandler 5).
     */
    var onClick: (UserSummary, String) -> Any? = { user, _ -> if (user.id == 0L) onAddFriend(user) else onOpenUser(user) }

    var userResults: List<UserSummary> = emptyList()
    var groups: List<DiscoverableGroup> = emptyList()
    /**
     * Pairs the looked-up code with the user it resolved to.
     */
    var pendingUser: Pair<String, UserCodeUser>? = null
    /** Applying to join a group found by its group id (set by UserSearchActivity). */
    var onApplyGroup: (DiscoverableGroup) -> Unit = {}
    /**
     * The getter reads onApplyGroup on every access, so a handler assigned later is the one
     * returned.
     */
    val callback: (DiscoverableGroup) -> Unit get() = onApplyGroup

    override fun getItemCount(): Int {
        // Sums all sources. For example, 2 groups, 3 users and a pending user give 6.
        return groups.size + userResults.size + if (pendingUser != null) 1 else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_product, parent, false)
        // The holder keeps this adapter, and the click listeners receive it as holder.adapter.
        return ProductViewHolder(this, view)
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        val holder = holder as ProductViewHolder
        val cover = holder.avatar
        val title = holder.title
        val subtitle = holder.subtitle
        val itemView = holder.itemView
        when {
            // While any group is present, position indexes groups.
            groups.isNotEmpty() -> {
                val group = groups[position]
                title.text = group.title
                // The subtitle shows only the group id; the joined and pending checks add nothing
                // to it.
                subtitle.text = "${group.groupId}" + (if (group.joined) "" else if (group.pending) "" else "")
                // Relative avatar paths are resolved against the media host
                val avatarUrl = group.avatarUrl?.takeIf { it.isNotBlank() }?.let { url ->
                    if (url.startsWith("http")) url else "${ApiUrls.baseUrl.trimEnd('/')}/${url.trimStart('/')}"
                }
                val imageLoader = Coil.imageLoader(cover.context)
                // Group and code-lookup avatars are not circle-cropped. Coil shows the fallback
                // drawable when avatarUrl is null.
                val request = ImageRequest.Builder(cover.context)
                    .data(avatarUrl)
                    .target(cover)
                    .placeholder(android.R.drawable.ic_menu_myplaces)
                    .error(android.R.drawable.ic_menu_myplaces)
                    .fallback(android.R.drawable.ic_menu_myplaces)
                imageLoader.enqueue(request.build())
                itemView.alpha = 1.0f
                itemView.setOnClickListener(ActionClickListener(12, holder.adapter, group))
            }

            pendingUser != null -> {
                // Re-reading the var with an elvis return keeps the destructuring null-safe.
                // Position is not used, so this row always shows the one pending user.
                val (code, user) = pendingUser ?: return
                title.text = user.displayName?.takeIf { it.isNotBlank() } ?: ""
                subtitle.text = "" + code
                val avatarUrl = user.avatarUrl?.takeIf { it.isNotBlank() }?.let { url ->
                    if (url.startsWith("http")) url else "${ApiUrls.baseUrl.trimEnd('/')}/${url.trimStart('/')}"
                }
                val imageLoader = Coil.imageLoader(cover.context)
                val request = ImageRequest.Builder(cover.context)
                    .data(avatarUrl)
                    .target(cover)
                    .placeholder(android.R.drawable.ic_menu_myplaces)
                    .error(android.R.drawable.ic_menu_myplaces)
                    .fallback(android.R.drawable.ic_menu_myplaces)
                imageLoader.enqueue(request.build())
                itemView.alpha = 1.0f
                itemView.setOnClickListener(ActionClickListener2(holder.adapter, user, code, 3))
            }

            else -> {
                val user = userResults[position]
                // A null or blank display name shows the username instead.
                val displayName = user.displayName.orEmpty().ifBlank { user.username }
                val avatarUrl = user.avatarUrl?.takeIf { it.isNotBlank() }?.let { url ->
                    if (url.startsWith("http")) url else "${ApiUrls.baseUrl.trimEnd('/')}/${url.trimStart('/')}"
                }
                val imageLoader = Coil.imageLoader(cover.context)
                val request = ImageRequest.Builder(cover.context)
                    .data(avatarUrl)
                    .target(cover)
                    .transformations(CircleCropTransformation())
                    .placeholder(android.R.drawable.ic_menu_myplaces)
                    .error(android.R.drawable.ic_menu_myplaces)
                    .fallback(android.R.drawable.ic_menu_myplaces)
                imageLoader.enqueue(request.build())
                title.text = displayName
                // publicUserId is shown when present; otherwise the numeric id is used. For
                // example, null and 42 give 42.
                subtitle.text = "${user.publicUserId ?: user.id}"
                itemView.alpha = 1.0f
                itemView.setOnClickListener(ActionClickListener(11, holder.adapter, user))
            }
        }
    }

    /**
     * Clearing groups and pendingUser is what lets onBindViewHolder reach the userResults branch.
     * notifyDataSetChanged then rebinds every row.
     */
    fun setUsers(value: List<UserSummary>) {
        userResults = value
        groups = emptyList()
        pendingUser = null
        notifyDataSetChanged()
    }
}
