/*
 * Wraps QR decoding of an image Uri in a suspend call that returns null instead of throwing.
 */
package app.ui

import android.net.Uri
import com.cysara.changliao.QrScanActivity

class DecodeUriLambda(private val activity: QrScanActivity, private val uri: Uri) {

    suspend fun decode(): Any? {
        return try {
            QrScanActivity.decodeQrFromUri(activity, uri)
        } catch (e: Throwable) {
            null
        }
    }

}
