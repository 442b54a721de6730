/*
 * Fills the mention picker from the room profile. Owners and admins first get a row created with a
 * null member, then every member except the current user gets a row. If the profile fails to load,
 * the picker closes.
 */
package app.ui

import android.widget.LinearLayout
import com.cysara.changliao.MentionPickerActivity

suspend fun populateMembers(activity: MentionPickerActivity, membersContainer: LinearLayout) {
    activity.repository.getRoomProfile(activity.intent.getStringExtra("room_id").orEmpty(), false).onSuccess { profile ->
        if (profile.currentUserRole == "OWNER" || profile.currentUserRole == "ADMIN") {
            // This row is added before any member row, so it always sits at the top.
            membersContainer.addView(MentionPickerActivity.createMentionRow(activity, null))
        }
        // The current user is left out of the list.
        profile.members
            .filter { it.matrixUserId != activity.repository.prefs.matrixUserId }
            .forEach { member ->
                membersContainer.addView(
                    MentionPickerActivity.createMentionRow(
                        activity,
                        member
                    )
                )
            }
    }.onFailure { activity.finish() }
}
