/*
 * Builds the discovery tab in code: a list, a centered empty-state text and a centered spinner in
 * one FrameLayout. Once the view exists, it fetches the server's pages on the view lifecycle's
 * scope, keeps the enabled ones sorted by sortOrder, and redraws the adapter, whose rows pass a
 * tapped page to DispatchingFunction 14.
 */
package app.chat.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.DispatchingFunction
import app.chat2.ChatRepository
import app.model.DiscoveryPageItem
import coil.load
import com.cysara.changliao.R
import kotlinx.coroutines.launch

/** The discovery tab: the server's list of web pages; a tap opens the page (DispatchingFunction 14). */
class DiscoveryFragment : Fragment() {
    private lateinit var repository: ChatRepository
    /**
     * The adapter reads this list directly; it is replaced as a whole, never changed in place, and
     * notifyDataSetChanged then redraws every row.
     */
    private var pages: List<DiscoveryPageItem> = emptyList()
    private lateinit var emptyText: TextView
    private lateinit var progress: ProgressBar

    private val adapter = object : RecyclerView.Adapter<ImageItemViewHolder>() {
        override fun getItemCount() = pages.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ImageItemViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_discovery, parent, false),
            DispatchingFunction(14, this@DiscoveryFragment),
        )
        override fun onBindViewHolder(holder: ImageItemViewHolder, position: Int) {
            val page = pages[position]
            holder.titleText.text = page.name
            holder.subtitleText.text = page.description.orEmpty()
            // A null or blank description hides the subtitle; orEmpty above keeps a null out of
            // the text.
            holder.subtitleText.visibility = if (page.description.isNullOrBlank()) View.GONE else View.VISIBLE
            // A blank icon URL counts as none, so the compass drawable shows instead; a present
            // URL is made absolute before loading.
            val icon = page.iconUrl?.takeIf { it.isNotBlank() }
            if (icon != null) holder.image.load(MessageViewHolder.toAbsoluteUrl(icon)) else holder.image.setImageResource(android.R.drawable.ic_menu_compass)
            holder.itemView.setOnClickListener { holder.onItemClick.invoke(page) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val root = FrameLayout(ctx)
        root.addView(RecyclerView(ctx).apply {
            layoutManager = LinearLayoutManager(ctx)
            adapter = this@DiscoveryFragment.adapter
        })
        emptyText = TextView(ctx).apply { text = "暂无内容"; visibility = View.GONE }
        root.addView(emptyText, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER))
        progress = ProgressBar(ctx)
        root.addView(progress, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER))
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        repository = ChatRepository(requireContext())
        // The view lifecycle's scope cancels the fetch when the view is destroyed, so the views
        // touched below still exist when it resumes.
        viewLifecycleOwner.lifecycleScope.launch {
            val result = repository.getDiscovery()
            progress.visibility = View.GONE
            result.onSuccess { list ->
                pages = list.filter { it.enabled != false }.sortedBy { it.sortOrder }
                adapter.notifyDataSetChanged()
                emptyText.visibility = if (pages.isEmpty()) View.VISIBLE else View.GONE
            }.onFailure {
                // On failure the list keeps whatever pages it already had, empty on the first
                // load.
                emptyText.visibility = View.VISIBLE
                Toast.makeText(requireContext(), it.message, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
