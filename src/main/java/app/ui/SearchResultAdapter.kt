package app.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import app.camera.SwitchFunction1
import app.image.ChooserDialog
import app.image.TaskFunction
import app.loader.ImageLoaders
import app.model.DiscoverableGroup
import app.model.UserCodeUser
import app.model.UserSummary
import app.scroll.BaseImageHolder
import app.scroll.ListAdapter
import com.cysara.changliao.R

class SearchResultAdapter(
    val keyword: TaskFunction,
    val onClick: MemberToggleListener
) : ListAdapter() {

    private var users: List<UserSummary> = emptyList()
    private var groups: List<DiscoverableGroup> = emptyList()
    private var pendingUser: Pair<String, UserCodeUser>? = null
    private var callback: (Any?) -> Any? = SwitchFunction1(5)

    override fun getItemCount(): Int {
        return groups.size + users.size + if (pendingUser != null) 1 else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseImageHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_product, parent, false)
        return ProductViewHolder(this, view)
    }

    override fun onBindViewHolder(
        holder: BaseImageHolder,
        position: Int
    ) {
        val holder = holder as ProductViewHolder
        val cover = holder.avatar
        val title = holder.title
        val subtitle = holder.subtitle
        val itemView = holder.itemView
        when {
            groups.isNotEmpty() -> {
                val group = groups[position]
                title.text = group.title
                subtitle.text = "${group.groupId}" + (if (group.joined) "" else if (group.pending) "" else "")
                // Relative avatar paths are resolved against the media host
                val depth = group.avatarUrl?.takeIf { it.isNotBlank() }?.let { url ->
                    if (url.startsWith("http")) url else "http://203.0.113.10:19086/${url.trimStart(*charArrayOf())}"
                }
                val engine = ImageLoaders.get(cover.context)
                val dialog = ChooserDialog(cover.context)
                dialog.depth = depth
                dialog.bind(cover)
                dialog.placeholder(android.R.drawable.ic_menu_myplaces)
                dialog.error(android.R.drawable.ic_menu_myplaces)
                dialog.fallback = android.R.drawable.ic_menu_myplaces
                engine.load(dialog.include())
                itemView.alpha = 1.0f
                itemView.setOnClickListener(ActionClickListener(12, holder.adapter, group))
            }

            pendingUser != null -> {
                val (code, user) = pendingUser ?: return
                title.text = user.displayName?.takeIf { it.isNotBlank() } ?: ""
                subtitle.text = "" + code
                val stack = user.avatarUrl?.takeIf { it.isNotBlank() }?.let { url ->
                    if (url.startsWith("http")) url else "http://203.0.113.10:19086/${url.trimStart(*charArrayOf())}"
                }
                val path = ImageLoaders.get(cover.context)
                val pathFunction = ChooserDialog(cover.context)
                pathFunction.depth = stack
                pathFunction.bind(cover)
                pathFunction.placeholder(android.R.drawable.ic_menu_myplaces)
                pathFunction.error(android.R.drawable.ic_menu_myplaces)
                pathFunction.fallback = android.R.drawable.ic_menu_myplaces
                path.load(pathFunction.include())
                itemView.alpha = 1.0f
                itemView.setOnClickListener(ActionClickListener2(holder.adapter, user, code, 3))
            }

            else -> {
                val user = users[position]
                val displayName = user.displayName.orEmpty().ifBlank { user.username }
                val avatar = user.avatarUrl?.takeIf { it.isNotBlank() }?.let { url ->
                    if (url.startsWith("http")) url else "http://203.0.113.10:19086/${url.trimStart(*charArrayOf())}"
                }
                val factory = ImageLoaders.get(cover.context)
                val function = ChooserDialog(cover.context)
                function.depth = avatar
                function.bind(cover)
                function.circleCrop()
                function.placeholder(android.R.drawable.ic_menu_myplaces)
                function.error(android.R.drawable.ic_menu_myplaces)
                function.fallback = android.R.drawable.ic_menu_myplaces
                factory.load(function.include())
                title.text = displayName
                subtitle.text = "${user.publicUserId ?: user.id}"
                itemView.alpha = 1.0f
                itemView.setOnClickListener(ActionClickListener(11, holder.adapter, user))
            }
        }
    }

    fun setUsers(value: List<UserSummary>) {
        users = value
        groups = emptyList()
        pendingUser = null
        notifyDataSetChanged()
    }
}
