/*
 * Uploads a file with its optional thumbnail, then sends a message referring to the upload to a
 * room.
 */
package app.chat2

import app.core.withIoDispatcher
import app.model.MessageItem
import app.coroutines.ScopeChecks
import okhttp3.MultipartBody
import java.util.UUID

class SendFileLambda(val localId: String?, private val repository: ChatRepository, private val source: MultipartBody.Part, private val thumbnailSource: MultipartBody.Part?, private val roomId: String, private val message: MessageItem, private val fileName: String, private val mimeType: String, private val echoLocally: Boolean) {
    suspend operator fun invoke(): Any? {
        // UploadFilesBlock throws when the main upload fails; the thumbnail URL may be null.
        val (upload, uploadedUrl) = ScopeChecks.runScoped(UploadFilesBlock(repository, source, thumbnailSource))
        // A fresh id is generated when the caller gave none
        val effectiveLocalId = localId ?: UUID.randomUUID().toString()
        // The send step gets the upload, thumbnail URL, local id and echoLocally, and runs through
        // withIoDispatcher.
        return withIoDispatcher(SendMessageBlock(repository, roomId, upload, message, fileName, mimeType, uploadedUrl, effectiveLocalId, echoLocally))
    }
}
