/*
 * Executes the part through the chat repository, returning its value or throwing its failure.
 */
package app.ui

import com.cysara.changliao.ChatActivity
import okhttp3.MultipartBody

suspend fun RepoCallJob(chatActivity: ChatActivity, part: MultipartBody.Part): Any? {
    return chatActivity.repository.execute(part).getOrThrow()
}
