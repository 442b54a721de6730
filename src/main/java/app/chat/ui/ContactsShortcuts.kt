package app.chat.ui

import android.content.Context
import android.content.Intent
import com.cysara.changliao.CreateGroupActivity
import com.cysara.changliao.FriendRequestsActivity
import com.cysara.changliao.MeSettingsActivity
import com.cysara.changliao.MyGroupsActivity

/* The six shortcut buttons above the contacts list; each opens the screen that does the job. */

/** New friend requests. */
object NewFriendsScreen {
    fun newIntent(context: Context): Intent = Intent(context, FriendRequestsActivity::class.java)
}

/** Requests to join the groups I manage. */
object GroupRequestsScreen {
    fun newIntent(context: Context): Intent =
        Intent(context, FriendRequestsActivity::class.java).putExtra("type", "groups").putExtra("groupRequests", true)
}

/** The groups I am in. */
object GroupsScreen {
    fun newIntent(context: Context): Intent = Intent(context, MyGroupsActivity::class.java)
}

/** Pick contacts to start a chat with several of them. */
object ContactSelectorScreen {
    fun newIntent(context: Context): Intent = Intent(context, CreateGroupActivity::class.java)
}

/** Blocked users live in the privacy settings. */
object MyBlacklistScreen {
    fun newIntent(context: Context): Intent = MeSettingsActivity.newIntent(context, "privacy")
}

/** Create a group. */
object GroupCreateScreen {
    fun newIntent(context: Context): Intent = Intent(context, CreateGroupActivity::class.java)
}
