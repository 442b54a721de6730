package app.ui

import A.M_2
import A.z0
import V.h_2
import android.net.Uri
import android.widget.Button
import android.widget.Toast
import androidx.camera.view.PreviewView
import androidx.lifecycle.lifecycleScope
import app.camera.PreviewCallback
import app.chat.ChatRunnable
import com.cysara.changliao.QrScanActivity
import com.cysara.changliao.R
import d.b_2
import s4.C_2
import x0.d_2

class QrScanCallback(private val activity: QrScanActivity, private val kind: Int) : b_2, M_2 {
    /**
     * kind 0 receives an album pick as a nullable Uri; any other kind receives the
     * camera-permission result as a Boolean.
     */
    override fun d(value: Any?) {
        val activity = activity
        when (kind) {
            // 相册选图的结果
            0 -> {
                val uri = value as Uri?
                if (uri == null) {
                    activity.torchEnabled = false
                } else {
                    // The album button is disabled before the decode coroutine is launched, so it
                    // cannot be pressed again meanwhile.
                    activity.findViewById<Button>(R.id.btnAlbum).isEnabled = false
                    C_2.f(activity.lifecycleScope, null, QrDecodeTask(activity, uri, null), 3)
                }
            }
            // 相机权限请求的结果
            else -> {
                val granted = value as Boolean
                if (granted) {
                    val preview = activity.findViewById<PreviewView>(R.id.previewView)
                    val provider = h_2.a(activity)
                    provider.a(PreviewCallback(provider, activity, preview, 29), d_2.c(activity))
                } else {
                    Toast.makeText(activity, "未开启相机权限，可从相册选择二维码", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
    override fun b(image: z0) {
        val activity = activity
        val result = try {
            QrScanActivity.decodeImageProxy(image)
        } finally {
            image.close()
        }
        // Null or blank results are dropped and nothing is posted to the UI thread.
        if (result != null && result.isNotBlank()) {
            activity.runOnUiThread(ChatRunnable(20, activity, result))
        }
    }
}
