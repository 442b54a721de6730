/*
 * RecyclerView adapter that shows a GroupManagePanel's memberList as card rows. onCreateViewHolder
 * builds each row in code and tags the name, subtitle and action button with ids 1001–1003, which
 * onBindViewHolder then uses to find and fill them for one member. What a row shows also depends
 * on panel state (refreshing, ownerMode, loading, muteAllPending), so a change to that state or to
 * the list only appears after reload or another rebind.
 */
package app.ui

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.model.RoomProfileMember

internal class MemberListAdapter(val panel: GroupManagePanel) : RecyclerView.Adapter<RoomViewHolder>() {
    /** Redraws every row, e.g. after the member list was replaced. */
    fun reload() = notifyDataSetChanged()

    override fun getItemCount(): Int {
        return panel.memberList.size
    }

    override fun onBindViewHolder(holder: RoomViewHolder, position: Int) {
        var name: String?
        var member: RoomProfileMember = this.panel.memberList.get(position)
        var displayName: String? = member.displayName
        // Blank display names fall back to the username
        name = if (displayName == null || displayName.isBlank()) null else displayName
        if (name == null) {
            name = member.username
        }
        val panel: GroupManagePanel = holder.panel
        val view: View = holder.itemView
        view.findViewById<TextView>(1001).setText(name)
        // The subtitle is @username plus one tag for each matching flag, using exact role strings;
        // e.g. an ADMIN with privileged set reads "@bob · 管理员 · 特权用户".
        val subtitle: StringBuilder = StringBuilder("@")
        subtitle.append(member.username)
        if (member.role == "OWNER") {
            subtitle.append(" · 群主")
        }
        if (member.role == "ADMIN") {
            subtitle.append(" · 管理员")
        }
        if (member.privileged) {
            subtitle.append(" · 特权用户")
        }
        view.findViewById<TextView>(1002).setText(subtitle.toString())
        // The button is visible only while panel.refreshing is set, and the username comparison
        // with the stored prefs ignores case.
        var button: Button = view.findViewById<Button>(1003)
        // No action for the owner or for the current user
        button.setVisibility(if (panel.refreshing && member.role != "OWNER" && !member.username.equals(panel.repository.prefs.username, ignoreCase = true)) View.VISIBLE else View.GONE)
        // In ownerMode every row gets the same label whatever its role; otherwise the label
        // depends on whether the member is already ADMIN.
        button.setText(if (panel.ownerMode) "选择" else if (member.role == "ADMIN") "取消管理员" else "设为管理员")
        // Disabled for blank or "****" usernames, and while the panel is loading or a mute-all
        // request is pending.
        button.setEnabled(!(member.username.isBlank() || member.username == "****" || panel.loading || panel.muteAllPending))
        // The click goes through ActionClickListener with code 3, carrying the panel and this
        // row's member.
        button.setOnClickListener(ActionClickListener(3, panel, member))
        // Full width (-1) and a fixed 84dp height with an 8dp gap below, set on every bind so
        // recycled rows get the same size.
        val itemLayoutParams: RecyclerView.LayoutParams = RecyclerView.LayoutParams(-1, panel.dp(84))
        itemLayoutParams.bottomMargin = panel.dp(8)
        view.setLayoutParams(itemLayoutParams)
    }

    /**
     * Builds a horizontal (0), vertically centered (16) row: a text column with weight 1 that
     * takes the remaining width, then the button.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoomViewHolder {
        var panel: GroupManagePanel = this.panel
        var linearLayout: LinearLayout = LinearLayout(parent.getContext())
        linearLayout.setOrientation(0)
        linearLayout.setGravity(16)
        linearLayout.setPadding(panel.dp(8), panel.dp(6), panel.dp(4), panel.dp(6))
        var textColumn: LinearLayout = LinearLayout(parent.getContext())
        textColumn.setOrientation(1)
        var nameView: TextView = TextView(parent.getContext())
        // These ids must match the findViewById lookups in onBindViewHolder.
        nameView.setId(1001)
        nameView.setTextSize(16f)
        textColumn.addView(nameView)
        var subtitleView: TextView = TextView(parent.getContext())
        subtitleView.setId(1002)
        subtitleView.setTextSize(12f)
        textColumn.addView(subtitleView)
        linearLayout.addView(textColumn, LinearLayout.LayoutParams(0, -2, 1.0f))
        var button: View = Button(parent.getContext())
        button.setId(1003)
        linearLayout.addView(button)
        panel.applyCardBackground(linearLayout)
        return RoomViewHolder(panel, linearLayout)
    }
}
