package app.ui

import com.cysara.changliao.UserDetailActivity
import kotlinx.coroutines.CoroutineScope

/** The profile's add-friend button in launch-block form: runs AddFriendAction. */
class UserActionTask(private val activity: UserDetailActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = AddFriendAction(activity).invoke()
}
