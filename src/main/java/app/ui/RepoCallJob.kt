package app.ui

import com.cysara.changliao.ChatActivity
import okhttp3.MultipartBody.Part as Callback

suspend fun RepoCallJob(chatActivity: ChatActivity, callback: Callback): Any? {
    // A failed result is thrown as its stored exception rather than returned.
    return chatActivity.repository.execute(callback).getOrThrow()
}
