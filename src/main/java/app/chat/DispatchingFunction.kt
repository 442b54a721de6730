/*
 * Routes one callback argument to one of several UI actions chosen by the integer kind, casting
 * both the argument and the stored target to the types that kind expects. The predicate kinds
 * return a Boolean and the lookup kind returns a matching item or null. The remaining kinds show
 * toasts, start activities or launch coroutines, then return Unit. A value or target of the wrong
 * type for its kind fails at the cast with ClassCastException, so whoever builds an instance must
 * pair each kind with the matching target.
 */
package app.chat

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * kind is fixed at construction and picks the branch on every call; target is kept as Any? and is
 * only cast inside the chosen branch.
 */
class DispatchingFunction(val kind: Int, val target: Any?) :
    Function1<Any?, Any?> {
    override fun invoke(value: Any?): Any? {
        // Any kind outside 3–16 falls to the last branch and throws.
        return when (kind) {
            3 -> {
                throw NotImplementedError()
            }
            5 -> {
                val itemId = value as String
                // Returns whether itemId is among the selected items.
                return (target as com.cysara.changliao.ForwardPickerActivity).selectedItems.contains(
                    itemId
                )
            }
            6 -> {
                val friend = value as app.model.FriendSummary
                val activity = target as com.cysara.changliao.FriendRequestsActivity
                val id = friend.id
                // The launch returns at once, so Unit is returned before the acceptor runs. The
                // job is bound to the activity's lifecycleScope, and id is read from the friend
                // before launching.
                activity.lifecycleScope.launch {
                    app.ui.FriendRequestAcceptor(
                        activity,
                        id,
                    ).invoke()
                }
                Unit
            }
            7 -> {
                val name = value as String
                val names = (target as app.ui.ChooserDialog).names as Set<*>
                // The set is queried only with the root-locale lowercase form of name.
                val lowerName = name.lowercase(java.util.Locale.ROOT)
                return names.contains(lowerName)
            }
            8 -> {
                val contact = value as app.model.ListItem.ContactItem
                val activity = target as com.cysara.changliao.MeetingListActivity
                // A contact with no cached entry falls through and nothing happens. A missing
                // ended field counts as not ended, because the safe call yields null and null ==
                // true is false.
                val summary = activity.cachedMeetings.get(contact.id) as com.google.gson.JsonObject?
                if (summary != null) {
                    if (summary.get("ended")?.asBoolean == true) {
                        android.widget.Toast.makeText(activity, "会议已结束", android.widget.Toast.LENGTH_SHORT).show()
                    } else {
                        val roomId = contact.id
                        // meetingId is null when the summary has no such field, and it is then
                        // passed on as a null extra.
                        val meetingId = summary.get("meetingId")?.asString
                        val intent = android.content.Intent(
                            activity,
                            com.cysara.changliao.MeetingActivity::class.java
                        ).putExtra("roomId", roomId)
                            .putExtra("meetingId", meetingId)
                            .putExtra("creationEntry", false)
                        activity.startActivity(intent)
                    }
                }
                Unit
            }
            9 -> {
                val contact = value as app.model.ListItem.ContactItem
                val id = contact.id
                val displayName = contact.name
                val activity = target as com.cysara.changliao.MyGroupsActivity
                // Opens the chat with an unread count of 0 and no first unread event, unlike the
                // conversation list kind, which passes the conversation's real values.
                activity.startActivity(
                    com.cysara.changliao.ChatActivity.getCallingIntent(
                        activity,
                        id,
                        displayName,
                        0,
                        null
                    )
                )
                Unit
            }
            10 -> {
                val profile = value as app.model.RoomProfile
                val activity = target as com.cysara.changliao.ProfileActivity
                // The profile is stored before the status text is rebuilt from it, so the
                // activity's field and the view show the same state.
                activity.profile = profile
                val textView = activity.profileStatus
                textView.setText(com.cysara.changliao.ProfileActivity.statusText(profile))
                android.widget.Toast.makeText(activity, "成员已加入群聊", android.widget.Toast.LENGTH_SHORT).show()
                Unit
            }
            11 -> {
                val media = value as app.model.RoomMediaItem
                (target as com.cysara.changliao.RoomMediaActivity).openMedia(media, null)
                Unit
            }
            13 -> {
                val contact = value as app.model.ListItem.ContactItem
                val isCancelled = contact.accountCancelled
                val fragment = target as app.chat.ui.ContactsFragment
                if (isCancelled) {
                    android.widget.Toast.makeText(
                        fragment.requireContext(),
                        "该账号已销号，无法发起会话",
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                    Unit
                } else {
                    val id = contact.id
                    val displayName = contact.name
                    // A blank id is dropped without feedback: there is no toast and no launch.
                    if (!id.isBlank()) {
                        // Uses the view lifecycle scope, so the fragment must have a view when
                        // this runs; the launched openChat is cancelled when that view is
                        // destroyed.
                        fragment.viewLifecycleOwner.lifecycleScope.launch {
                            fragment.openChat(id, displayName)
                        }
                    }
                    Unit
                }
            }
            14 -> {
                val page = value as app.model.DiscoveryPageItem
                val fragment = target as app.chat.ui.DiscoveryFragment
                // Surrounding whitespace is trimmed before the emptiness check, so a link of only
                // spaces such as "  " becomes "" and takes the toast branch. The title extra keeps
                // page.name untrimmed.
                val uri = page.link.trim().toString()
                if (uri.length == 0) {
                    android.widget.Toast.makeText(
                        fragment.requireContext(),
                        com.cysara.changliao.R.string.page_link_unavailable,
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                } else {
                    // Any exception while building the intent or starting the activity is caught
                    // and shown as the same unavailable-link toast used for an empty link.
                    try {
                        val intent = android.content.Intent(
                            fragment.requireContext(),
                            com.cysara.changliao.WebViewActivity::class.java
                        ).putExtra("title", page.name)
                            .putExtra("url", uri)
                        fragment.startActivity(intent)
                    } catch (e: Exception) {
                        android.widget.Toast.makeText(
                            fragment.requireContext(),
                            com.cysara.changliao.R.string.page_link_unavailable,
                            android.widget.Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                Unit
            }
            15 -> {
                val uri = value as android.net.Uri
                val list = (target as app.chat.ui.MediaAdapter).mediaItems as List<*>
                // Linear scan: the first item whose uri equals value wins, and null is returned
                // when none matches or the list is empty.
                var itemResult = null as app.chat.ui.MediaItem?
                val iterator = list.iterator()
                while (iterator.hasNext()) {
                    val item = iterator.next() as app.chat.ui.MediaItem
                    if (item.uri == uri) {
                        itemResult = item
                        break
                    }
                }
                return itemResult
            }
            16 -> {
                val conv = value as app.model.ConversationItem
                // Two reserved ids act as menu entries rather than conversations. This one
                // switches to the archived view and the next one switches back. Each sets
                // showingArchived before refreshList, so the refresh sees the new mode.
                val isArchivedEntry = conv.id == "__archived_messages__"
                val fragment = target as app.chat.ui.ConversationListFragment
                if (isArchivedEntry) {
                    fragment.showingArchived = true
                    fragment.refreshList()
                    Unit
                } else {
                    if (conv.id == "__archive_back__") {
                        fragment.showingArchived = false
                        fragment.refreshList()
                        Unit
                    } else {
                        // A conversation whose account is marked cancelled only gets a toast.
                        // Otherwise the chat opens with the conversation's unread count and first
                        // unread event id.
                        if (conv.accountCancelled) {
                            android.widget.Toast.makeText(
                                fragment.requireContext(),
                                "该账号已销号，无法发送消息",
                                android.widget.Toast.LENGTH_SHORT
                            ).show()
                            Unit
                        } else {
                            fragment.startActivity(
                                com.cysara.changliao.ChatActivity.getCallingIntent(
                                    fragment.requireContext(),
                                    conv.id,
                                    conv.name,
                                    conv.unreadCount,
                                    conv.firstUnreadEventId
                                )
                            )
                            Unit
                        }
                    }
                }
            }
            else -> {
                // Kinds 4 and 12 also land here, as do all values below 3 or above 16.
                throw IllegalArgumentException("DispatchingFunction kind $kind")
            }
        }
    }
}
