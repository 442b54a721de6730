package app.image

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import camera.CameraDetails
import com.cysara.changliao.data.cache.MessageCacheDatabase_Impl
import common.CameraInfoWrapper
import compat.Permissions
import app.cache.CacheDao
import app.notify.EventStreamClient
import exif.ExifReader
import graphics.IoDispatcher
import app.ui.DisplayUtils
import imagedecode.BitmapDecodeTask
import imagedecode.DecodeDefaults
import imagedecode.DecodedImage
import imagedecode.ExifInputStream
import imagedecode.ExifSupport
import imagedecode.ImageOrientation
import imagedecode.ResourceImageMetadata
import navigation.BackCallbackEntry
import app.backpress.BackCallbackRegistry
import platform.BitmapOptionsApi
import app.chat2.SessionPreferences
import retrofit2.v_2
import sizeutil.Dimensions
import sizing.TargetSize
import sqlite.OpenHelper
import sqlite.OpenHelperFactory
import storage.FileStore
import store.AddressStore
import stream.PeekingSource
import stream.SourceInputStream
import streamutil.Streams
import kotlin.math.roundToInt
import kotlin.ranges.RangesKt
import kotlin.time.AbstractLongTimeSource

/**
 * Runs one task picked by taskId on input; input must be the type that id casts to, or a
 * ClassCastException is thrown. Ids not listed below all decode a bitmap.
 */
class TaskFunction(val taskId: Int, val input: Any) : () -> Any? {

    override fun invoke(): Any? = when (taskId) {
        0 -> {
            val sessionType = (input as CameraSessionBase).getSessionType()
            // Maps the session kind's ordinal to 0 to 3; any further kind throws rather than
            // falling through.
            when (sessionType.ordinal) {
                0 -> 0
                1 -> 1
                2 -> 2
                3 -> 3
                else -> throw NoWhenBranchMatchedException()
            }
        }
        1 -> BackCallbackEntry(input as BackCallbackRegistry)
        2 -> ((input as CameraInfoWrapper).cameraInfo as CameraDetails).capability(34)
        3 -> {
            val runnable = input as Runnable
            runnable.run()
            Unit
        }
        4 -> DisplayUtils.getWalletScope((input as com.cysara.changliao.AddPayoutAccountActivity).intent)
        5 -> {
            val activity = input as com.cysara.changliao.ChatActivity
            with(activity) {
                closePanels()
                // Opens the camera only with the permission already granted; otherwise it asks,
                // and the launcher's result decides what happens next.
                if (Permissions.check(this, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) openCamera() else cameraPermissionLauncher.launch("android.permission.CAMERA")
            }
            Unit
        }
        6 -> (input as com.cysara.changliao.FriendRequestsActivity).intent.getBooleanExtra("groupRequests", false)
        7 -> DisplayUtils.getWalletScope((input as com.cysara.changliao.PayoutAccountsActivity).intent)
        8 -> {
            val activity = input as com.cysara.changliao.PointsAddressActivity
            activity.startActivity(android.content.Intent(activity, com.cysara.changliao.PointsAddressEditActivity::class.java))
        }
        9 -> {
            (input as com.cysara.changliao.PointsOrdersActivity).loadOrders()
            Unit
        }
        10 -> (input as com.cysara.changliao.UserSearchActivity).query
        11 -> DisplayUtils.getWalletScope((input as com.cysara.changliao.WithdrawActivity).intent)
        12 -> (input as FileStore).open(":memory:")
        13 -> CacheDao(input as MessageCacheDatabase_Impl)
        14 -> AbstractLongTimeSource.a(input as AbstractLongTimeSource)
        15 -> (input as SessionPreferences).read()
        16 -> {
            val client = input as EventStreamClient
            // The flag and generation change before cancel(), so anything run during cancellation
            // already sees the client as closed.
            client.closed = true
            client.generation += 1
            client.connection.cancel()
            client.onClosed.invoke()
            Unit
        }
        17 -> {
            val openHelperFactory = input as OpenHelperFactory
            val factory = OpenHelper(openHelperFactory.context, openHelperFactory.name, AddressStore(21, 0.toByte()), openHelperFactory.callback).apply {
                this.setWriteAheadLoggingEnabled(openHelperFactory.writeAheadLogging)
            }
            factory
        }
        else -> {
            val options = BitmapFactory.Options()
            val task = input as BitmapDecodeTask
            val imageInput = task.input
            val source = v_2(imageInput.source())
            val buffered = Streams.buffer(source)

            // First pass only reads the bounds and mime type from a peeked copy of the stream.
            options.inJustDecodeBounds = true
            // Peeks so this pass leaves buffered unread; the full decode later still starts at the
            // first byte.
            val output = Streams.buffer(PeekingSource(buffered))
            BitmapFactory.decodeStream(SourceInputStream(output, 1), null, options)
            (source.w as Exception?)?.let { throw it }
            options.inJustDecodeBounds = false

            val outMimeType = options.outMimeType
            // Ordinal 0 never reads EXIF, 1 only for mime types ExifSupport lists, 2 always.
            val readExif = when (task.orientationPolicy.ordinal) {
                0 -> false
                1 -> outMimeType != null && ExifSupport.supportedMimeTypes.contains(outMimeType)
                2 -> true
                else -> throw NoWhenBranchMatchedException()
            }
            val orientation = if (readExif) {
                // A second peek, so reading EXIF also leaves buffered at its start.
                val exif = ExifReader(ExifInputStream(SourceInputStream(Streams.buffer(PeekingSource(buffered)), 1)))
                val orientationValue = exif.readInt(1, "Orientation")
                // Orientation values 2, 4, 5 and 7 are the mirrored ones; for example 7 gives
                // flipped with 90 degrees.
                val flipped = orientationValue == 2 || orientationValue == 7 || orientationValue == 4 || orientationValue == 5
                val rotation = when (exif.readInt(1, "Orientation")) {
                    3, 4 -> 180
                    5, 8 -> 270
                    6, 7 -> 90
                    else -> 0
                }
                ImageOrientation(rotation, flipped)
            } else {
                ImageOrientation.NONE
            }
            (source.w as Exception?)?.let { throw it }

            options.inMutable = false
            val decodeOptions = task.options
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                decodeOptions.colorSpace?.let { BitmapOptionsApi.setColorSpace(options, it) }
            }
            options.inPremultiplied = decodeOptions.premultiplied
            val rotation = orientation.rotation
            val flipped = orientation.flipped
            var config = decodeOptions.config
            val needsTransform = flipped || rotation > 0
            if (needsTransform) {
                // Drawing onto a software Canvas needs a software config; null also falls back to
                // ARGB_8888.
                if (config == null || IoDispatcher.isHardwareConfig(config)) {
                    config = Bitmap.Config.ARGB_8888
                }
            }
            // RGB_565 has no alpha, so it is used only for JPEG when ARGB_8888 was chosen.
            val useRgb565 = decodeOptions.preferRgb565 && config == Bitmap.Config.ARGB_8888 && options.outMimeType == "image/jpeg"
            if (useRgb565) {
                config = Bitmap.Config.RGB_565
            }
            // Keeps half-float sources in RGBA_F16 unless a hardware bitmap was asked for.
            options.inPreferredConfig = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && options.outConfig == Bitmap.Config.RGBA_F16 && config != Bitmap.Config.HARDWARE) {
                Bitmap.Config.RGBA_F16
            } else {
                config
            }

            val metadata = imageInput.metadata()
            val context = decodeOptions.context
            val size = decodeOptions.size
            // Resources at original size are scaled by density, matching how resources are
            // normally loaded.
            if (metadata is ResourceImageMetadata && size == TargetSize.ORIGINAL) {
                options.inSampleSize = 1
                options.inScaled = true
                options.inDensity = metadata.density
                options.inTargetDensity = context.resources.displayMetrics.densityDpi
            } else if (options.outWidth > 0 && options.outHeight > 0) {
                // Sizes as seen after the rotation is applied.
                val srcWidth = if (rotation != 90 && rotation != 270) options.outWidth else options.outHeight
                val srcHeight = if (rotation != 90 && rotation != 270) options.outHeight else options.outWidth
                val scaleMode = decodeOptions.scaleMode
                val dstWidth = if (size == TargetSize.ORIGINAL) srcWidth else Dimensions.toPixels(size.width, scaleMode)
                val dstHeight = if (size == TargetSize.ORIGINAL) srcHeight else Dimensions.toPixels(size.height, scaleMode)
                // highestOneBit rounds the ratio down to a power of two. For 4000x3000 into
                // 1000x1000, width gives 4 and height gives 2.
                val widthRatio = Integer.highestOneBit(srcWidth / dstWidth)
                val heightRatio = Integer.highestOneBit(srcHeight / dstHeight)
                val sampleSize = when (scaleMode.ordinal) {
                    0 -> Math.min(widthRatio, heightRatio)
                    1 -> Math.max(widthRatio, heightRatio)
                    else -> throw NoWhenBranchMatchedException()
                }
                // An upscale makes the ratio 0, so the sample size never drops below 1.
                options.inSampleSize = sampleSize.coerceAtLeast(1)
                val sample = options.inSampleSize.toDouble()
                // Scale still needed after sampling: with sample 2, 4000x3000 becomes 2000x1500,
                // giving 0.5 and about 0.667.
                val widthScale = dstWidth / (srcWidth / sample)
                val heightScale = dstHeight / (srcHeight / sample)
                var scale = when (scaleMode.ordinal) {
                    0 -> Math.max(widthScale, heightScale)
                    1 -> Math.min(widthScale, heightScale)
                    else -> throw NoWhenBranchMatchedException()
                }
                if (decodeOptions.clampScale) {
                    scale = RangesKt.b(scale)
                }
                val unscaled = scale == 1.0
                options.inScaled = !unscaled
                if (!unscaled) {
                    if (scale > 1.0) {
                        // BitmapFactory scales by inTargetDensity / inDensity; using Int.MAX_VALUE
                        // as one side keeps the most precision. Scale 0.5 gives MAX_VALUE and
                        // about MAX_VALUE / 2.
                        options.inDensity = (Int.MAX_VALUE / scale).roundToInt()
                        options.inTargetDensity = Int.MAX_VALUE
                    } else {
                        options.inDensity = Int.MAX_VALUE
                        options.inTargetDensity = (Int.MAX_VALUE * scale).roundToInt()
                    }
                }
            } else {
                // Bounds are unknown, so decode at full size.
                options.inSampleSize = 1
                options.inScaled = false
            }

            // The only pass that consumes the stream; use closes it afterwards.
            var decodedBitmap = buffered.use {
                BitmapFactory.decodeStream(SourceInputStream(it, 1), null, options)
            }
            (source.w as Exception?)?.let { throw it }
            if (decodedBitmap == null) {
                throw IllegalStateException("BitmapFactory returned a null bitmap. Often this means BitmapFactory could not decode the image data read from the input source (e.g. network, disk, or memory) as it's not encoded as a valid image format.")
            }
            // Display density, so the drawable is not scaled again when drawn.
            decodedBitmap.setDensity(context.resources.displayMetrics.densityDpi)

            if (needsTransform) {
                val matrix = Matrix()
                val centerX = decodedBitmap.width / 2.0f
                val centerY = decodedBitmap.height / 2.0f
                if (flipped) {
                    matrix.postScale(-1.0f, 1.0f, centerX, centerY)
                }
                if (rotation > 0) {
                    matrix.postRotate(rotation.toFloat(), centerX, centerY)
                }
                val bounds = RectF(0.0f, 0.0f, decodedBitmap.width.toFloat(), decodedBitmap.height.toFloat())
                matrix.mapRect(bounds)
                // Rotating 400x200 by 90 degrees about its center puts the bounds at left 100, top
                // -100; translating by (-100, 100) moves them to the origin.
                if (bounds.left != 0.0f || bounds.top != 0.0f) {
                    matrix.postTranslate(-bounds.left, -bounds.top)
                }
                val transformed = if (rotation != 90 && rotation != 270) {
                    Bitmap.createBitmap(decodedBitmap.width, decodedBitmap.height, decodedBitmap.config ?: Bitmap.Config.ARGB_8888)
                } else {
                    Bitmap.createBitmap(decodedBitmap.height, decodedBitmap.width, decodedBitmap.config ?: Bitmap.Config.ARGB_8888)
                }
                Canvas(transformed).drawBitmap(decodedBitmap, matrix, DecodeDefaults.paint)
                // The original is no longer needed once drawn into the new bitmap.
                decodedBitmap.recycle()
                decodedBitmap = transformed
            }
            // The flag is true when the bitmap is smaller or larger than the source.
            DecodedImage(BitmapDrawable(context.resources, decodedBitmap), options.inSampleSize > 1 || options.inScaled)
        }
    }
}
