/*
 * Shows a camera preview for scanning once the camera permission is granted, and otherwise
 * requests that permission through permissionLauncher. It also decodes text from an image behind a
 * content Uri. Both decoders reduce the image to pixel data, hand it to a g_2 reader, and return
 * the text field of the result, or null. A decoded string leaves the activity through
 * finishWithResult, which answers with RESULT_OK and the text under "qr_text", and lets only one
 * result through.
 */
package com.cysara.changliao

import A.z0
import I3.c_2
import I3.e_2
import I3.f_2
import I3.g_2
import I3.i
import X0.L_2
import actions.ActivityClickHandler
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import androidx.camera.view.PreviewView
import camera.CameraBindRunnable
import app.restore.k_2
import handlers.QrScanResultHandler
import java.io.FileNotFoundException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import x0.d_2

class QrScanActivity : k_2() {

    companion object {
        @JvmStatic
        fun decodeImageProxy(image: z0): String? {
            // A frame with no planes returns null before any buffer is touched.
            val plane = image.v.h().firstOrNull() ?: return null
            // The buffer is duplicated and rewound, so absolute reads start at zero and the
            // frame's own buffer position stays as it was.
            val buffer = plane.a().duplicate().apply { rewind() }
            val rowStride = plane.b()
            val pixelStride = plane.c()
            val width = image.z
            val height = image.X
            // Copy the first plane into a tightly packed width x height array
            val yData = ByteArray(width * height)
            var i = 0
            for (row in 0 until height) {
                for (col in 0 until width) {
                    // Rows can be padded, so rowStride may exceed width times pixelStride. With
                    // rowStride 704 and pixelStride 1, row 2 column 5 reads index 1413.
                    val idx = row * rowStride + col * pixelStride
                    // Any index past the buffer limit is written as 0 instead of throwing, so a
                    // short last row still yields a full array.
                    yData[i++] = if (idx < buffer.limit()) buffer[idx] else 0
                }
            }
            val source = I3.i(yData, width, height, width, height)
            // Any exception from the reader is caught and turned into null, so a frame with
            // nothing readable simply returns no text.
            return try {
                val reader = g_2()
                val binary = A0.i(M3.e_2(source))
                reader.c(null)
                val result = reader.b(binary)
                result.a
            } catch (_: Exception) {
                null
            }
        }

        @JvmStatic
        @Throws(FileNotFoundException::class)
        fun decodeQrFromUri(activity: QrScanActivity, uri: Uri): String? {
            // Read the bounds first, then downsample until the longer side is at most 2048 px
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            activity.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, opts)
            }
            // A stream that cannot be opened, or that does not decode, leaves the bounds at zero
            // or below, so null is returned here.
            if (opts.outWidth <= 0 || opts.outHeight <= 0) return null

            opts.inSampleSize = 1
            // The sample size only doubles. For a 5000 x 3000 image, 5000/1 and 5000/2 both exceed
            // 2048, while 5000/4 = 1250 does not, so inSampleSize ends at 4.
            while (max(opts.outWidth, opts.outHeight) / opts.inSampleSize > 2048) {
                opts.inSampleSize *= 2
            }
            opts.inJustDecodeBounds = false

            val bitmap = activity.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, opts)
            } ?: return null
            return try {
                val pixels = IntArray(bitmap.width * bitmap.height)
                bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
                val source = i(pixels, bitmap.width, bitmap.height)
                val hints = mapOf(c_2.TRY_HARDER to true)
                // Try the image as it is, then inverted
                val sources = listOf<f_2>(source, e_2(source))
                for (s in sources) {
                    // A failed attempt gives null rather than throwing, so the inverted source
                    // still gets its turn.
                    val text = runCatching {
                        g_2().a(A0.i(M3.e_2(s)), hints).a
                    }.getOrNull()
                    // A blank result counts as no result and the next source is tried.
                    if (!text.isNullOrBlank()) return text
                }
                null
            } finally {
                // The bitmap is recycled on every path, including an early return with text.
                bitmap.recycle()
            }
        }
    }

    var torchEnabled = false
    val scanLauncher = k(QrScanResultHandler(this, 0), L_2(1))
    /**
     * Guards finishWithResult so that only one result is ever set.
     */
    val resultDelivered = AtomicBoolean(false)
    val decodeExecutor = Executors.newSingleThreadExecutor()

    val permissionLauncher = k(QrScanResultHandler(this, 1), L_2(4))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(2131558445)

        findViewById<Button>(2131362616).setOnClickListener(ActivityClickHandler(13, this))

        if (d_2.a(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            val previewView = findViewById<PreviewView>(2131362525)
            val future = V.h_2.a(this)
            future.a(CameraBindRunnable(future, this, previewView, 29), d_2.c(this))
        } else {
            permissionLauncher.a(Manifest.permission.CAMERA)
        }
    }

    fun finishWithResult(text: String) {
        if (isFinishing) return
        if (resultDelivered.compareAndSet(false, true)) {
            setResult(Activity.RESULT_OK, Intent().putExtra("qr_text", text))
            finish()
        }
    }

    override fun onDestroy() {
        // Stops the single decode thread when the activity goes away.
        decodeExecutor.shutdown()
        super.onDestroy()
    }
}
