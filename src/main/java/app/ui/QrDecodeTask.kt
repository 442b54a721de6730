package app.ui

import android.net.Uri
import android.widget.Button
import android.widget.Toast
import com.cysara.changliao.QrScanActivity
import com.cysara.changliao.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class QrDecodeTask(
    private val activity: QrScanActivity,
    private val uri: Uri,
) : suspend (CoroutineScope) -> Unit {

    /** Decodes the picked image off the main thread and hands the result to the scanner. */
    override suspend fun invoke(scope: CoroutineScope) {
        // Only the decode runs on IO. The view updates below run in the caller's context.
        val result = withContext(Dispatchers.IO) {
            QrScanActivity.decodeQrFromUri(activity, uri)
        }
        // The picking flag is reset and the album button re-enabled whatever
        // the result.
        activity.pickingFromGallery = false

        activity.findViewById<Button>(R.id.btnAlbum)!!.isEnabled = true

        // Null or blank means nothing was found. A toast is shown and the screen stays open.
        if (result.isNullOrBlank()) {
            Toast.makeText(activity, "未识别到二维码，请选择清晰的二维码图片", Toast.LENGTH_LONG).show()
        } else {
            activity.finishWithResult(result)
        }
    }
}
