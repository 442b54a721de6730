/*
 * Serves the QR scan screen both as an activity-result callback and as the camera image analyzer.
 * Kind 0 expects the Uri of an album pick, and other kinds expect the camera-permission Boolean.
 * The shared pickingFromGallery flag links the two: analyze drops frames while it is set, and a
 * cancelled pick clears it so camera scanning resumes. A non-blank decode finishes the activity
 * with the text.
 */
package app.ui

import android.net.Uri
import android.widget.Button
import android.widget.Toast
import androidx.activity.result.ActivityResultCallback
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.lifecycle.lifecycleScope
import com.cysara.changliao.QrScanActivity
import com.cysara.changliao.R
import kotlinx.coroutines.launch

/**
 * The QR screen's callbacks: an activity result (the album pick or the camera permission) and,
 * as the camera's image analyzer, the per-frame decode.
 */
class QrScanCallback(private val activity: QrScanActivity, private val kind: Int) : ActivityResultCallback<Any?>, ImageAnalysis.Analyzer {
    override fun onActivityResult(value: Any?) {
        when (kind) {
            // 相册选图的结果
            0 -> {
                val uri = value as Uri?
                if (uri == null) {
                    activity.pickingFromGallery = false
                } else {
                    // The album button stays disabled while QrDecodeTask decodes this image, so a
                    // second pick cannot start another decode.
                    activity.findViewById<Button>(R.id.btnAlbum).isEnabled = false
                    activity.lifecycleScope.launch(block = QrDecodeTask(activity, uri))
                }
            }
            // 相机权限请求的结果
            else -> {
                // An unchecked cast, so pairing kind 1 with a Uri result throws
                // ClassCastException.
                val granted = value as Boolean
                if (granted) {
                    activity.bindCamera()
                } else {
                    Toast.makeText(activity, "未开启相机权限，可从相册选择二维码", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
    override fun analyze(image: ImageProxy) {
        // Frames are skipped while the album is open.
        if (activity.pickingFromGallery) {
            image.close()
            return
        }
        val result = try {
            QrScanActivity.decodeImageProxy(image)
        } finally {
            image.close()
        }
        if (result != null && result.isNotBlank()) {
            // analyze runs on the executor given to ImageAnalysis, so finishing is posted to the
            // UI thread.
            activity.runOnUiThread { activity.finishWithResult(result) }
        }
    }
}
