/*
 * Shows a camera preview for scanning once the camera permission is granted, and otherwise
 * requests that permission through permissionLauncher. It also decodes text from an image behind a
 * content Uri. Both decoders reduce the image to pixel data, hand it to a zxing MultiFormatReader, and return
 * the text field of the result, or null. A decoded string leaves the activity through
 * finishWithResult, which answers with RESULT_OK and the text under "qr_text", and lets only one
 * result through.
 */
package com.cysara.changliao

import androidx.camera.core.ImageProxy
import com.google.zxing.DecodeHintType
import com.google.zxing.InvertedLuminanceSource
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.BinaryBitmap
import com.google.zxing.common.HybridBinarizer
import androidx.activity.result.contract.ActivityResultContracts
import app.ui.QrScanCallback
import app.ui.listeners.ClickListener
import android.Manifest
import android.content.Context
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.Toast
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.appcompat.app.AppCompatActivity
import java.io.FileNotFoundException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import androidx.core.content.ContextCompat

class QrScanActivity : AppCompatActivity() {

    companion object {
        @JvmStatic
        fun decodeImageProxy(image: ImageProxy): String? {
            // A frame with no planes returns null before any buffer is touched.
            val plane = image.planes.firstOrNull() ?: return null
            // The buffer is duplicated and rewound, so absolute reads start at zero and the
            // frame's own buffer position stays as it was.
            val buffer = plane.buffer.duplicate().apply { rewind() }
            val rowStride = plane.rowStride
            val pixelStride = plane.pixelStride
            val width = image.width
            val height = image.height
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
            val source = PlanarYUVLuminanceSource(yData, width, height, 0, 0, width, height, false)
            // Any exception from the reader is caught and turned into null, so a frame with
            // nothing readable simply returns no text.
            return try {
                val reader = MultiFormatReader()
                val binary = BinaryBitmap(HybridBinarizer(source))
                reader.setHints(null)
                val result = reader.decodeWithState(binary)
                result.text
            } catch (_: Exception) {
                null
            }
        }

        @JvmStatic
        @Throws(FileNotFoundException::class)
        fun decodeQrFromUri(context: Context, uri: Uri): String? {
            // Read the bounds first, then downsample until the longer side is at most 2048 px
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(uri)?.use {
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

            val bitmap = context.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, opts)
            } ?: return null
            return try {
                val pixels = IntArray(bitmap.width * bitmap.height)
                bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
                val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
                val hints = mapOf(DecodeHintType.TRY_HARDER to true)
                // Try the image as it is, then inverted
                val sources = listOf<LuminanceSource>(source, InvertedLuminanceSource(source))
                for (s in sources) {
                    // A failed attempt gives null rather than throwing, so the inverted source
                    // still gets its turn.
                    val text = runCatching {
                        MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(s)), hints).text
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
    /** Set while the album is open; the camera analyzer skips frames meanwhile. */
    var pickingFromGallery = false
    var camera: Camera? = null
    val imagePickerLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        pickingFromGallery = false
        QrScanCallback(this, 0).onActivityResult(uri)
    }
    /**
     * Guards finishWithResult so that only one result is ever set.
     */
    val resultDelivered = AtomicBoolean(false)
    val decodeExecutor = Executors.newSingleThreadExecutor()

    val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        QrScanCallback(this, 1).onActivityResult(granted)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_scan)

        findViewById<Button>(R.id.btnAlbum).setOnClickListener(ClickListener(13, this))
        findViewById<Button>(R.id.toggleTorchButton).setOnClickListener {
            torchEnabled = !torchEnabled
            camera?.cameraControl?.enableTorch(torchEnabled)
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            bindCamera()
        } else {
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    /** Binds the back camera: the preview, and frame analysis (QrScanCallback) on decodeExecutor. */
    fun bindCamera() {
        val previewView = findViewById<PreviewView>(R.id.previewView)
        val future = ProcessCameraProvider.getInstance(this)
        future.addListener({
            runCatching {
                val provider = future.get()
                val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                analysis.setAnalyzer(decodeExecutor, QrScanCallback(this, 2))
                provider.unbindAll()
                camera = provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
            }.onFailure {
                Toast.makeText(this, "无法打开相机，可从相册选择二维码", Toast.LENGTH_LONG).show()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /** Decodes a QR code from the picked image (normal, then inverted); null when none is found. */
    fun decodeQrImage(uri: Uri): String? = runCatching { decodeQrFromUri(this, uri) }.getOrNull()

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
