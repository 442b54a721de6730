/*
 * After the current user is fetched successfully, redraws the search list and sets the keyword
 * field hint to the add-friend or group-search prompt; a failure changes nothing.
 */
package app.ui

import com.google.android.material.textfield.TextInputEditText
import com.cysara.changliao.R
import com.cysara.changliao.UserSearchActivity

class UserSearchHintUpdater(private val activity: UserSearchActivity) : SuspendFunction<Unit> {
    override suspend fun run() {
        activity.repository.fetchCurrentUser().onSuccess {
            activity.adapter.notifyDataSetChanged()
            activity.findViewById<TextInputEditText>(R.id.keywordInput).hint =
                "输入用户编码添加好友，或输入群 ID（G 开头）搜索群聊"
        }
    }
}
