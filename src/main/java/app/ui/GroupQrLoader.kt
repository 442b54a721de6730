/*
 * Loads a group's profile, turns its ID into a QR bitmap and fills the QR screen's views, or shows
 * an error instead. The profile is fetched only for non-blank input, and the ID comes from the
 * profile, else from the fallback. The bitmap is built on the default dispatcher, while the views
 * are updated in the caller's context. The shared loading flag is cleared in every outcome,
 * including cancellation.
 */
package app.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.chat2.ChatRepository
import coil.Coil
import coil.request.ImageRequest
import com.cysara.changliao.MyQrActivity
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GroupQrLoader(
    private val rawInput: String,
    private val repository: ChatRepository,
    private val fallbackId: String?,
    private val titleView: TextView,
    private val idView: TextView,
    private val qrView: ImageView,
    private val qrContainer: View,
    private val errorView: View,
    private val loadingFlag: Ref.BooleanRef,
    private val activity: MyQrActivity,
    private val avatarView: ImageView?,
) {

    suspend fun load() {
        try {
            val group = if (rawInput.isNotBlank()) {
                repository.fetchRoomProfile(rawInput, false).getOrThrow()
            } else {
                null
            }
            // If both ID sources are missing, this gives an empty string, which fails the format
            // check below and ends up as the error text.
            val groupId = (group?.groupId ?: fallbackId ?: "").trim()
            // Direct rooms are rejected, and the ID must be G followed by 8 to 18 digits. For
            // example, G12345678 passes and G1234567 does not.
            val bitmap = if (group?.direct != true && groupId.matches(Regex("^G[0-9]{8,18}$"))) {
                withContext(Dispatchers.Default) {
                    QrCodeHelper.createQrBitmap(
                        this@GroupQrLoader.activity,
                        groupId
                    )
                }
            } else {
                throw IllegalStateException("该群暂未提供群 ID，请稍后重试或联系管理员")
            }
            titleView.text = group?.title ?: titleView.text
            idView.text = "群 ID：$groupId"
            idView.setOnLongClickListener(LongClickHandler(1, activity, groupId))
            group?.avatarUrl?.takeIf { it.isNotBlank() }?.let { avatar ->
                val imageView = avatarView!!
                // Relative avatar paths are resolved against the chat server.
                val avatarUrl = if (avatar.startsWith("http")) {
                    avatar
                } else {
                    "${app.api.ApiUrls.baseUrl}${avatar.trimStart('/')}"
                }
                Coil.imageLoader(imageView.context).enqueue(
                    ImageRequest.Builder(imageView.context)
                        .data(avatarUrl)
                        .target(imageView)
                        .build()
                )
            }
            qrView.setImageBitmap(bitmap)
            qrView.visibility = View.VISIBLE
            qrContainer.visibility = View.VISIBLE
            qrContainer.setOnClickListener(ActionClickListener(5, activity, groupId))
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of showing an error.
            throw error
        } catch (error: Exception) {
            // The thrown message, such as the missing-ID one, replaces the ID text.
            idView.text = error.message ?: "群二维码加载失败"
            errorView.visibility = View.VISIBLE
        } finally {
            loadingFlag.element = false
        }
    }
}
