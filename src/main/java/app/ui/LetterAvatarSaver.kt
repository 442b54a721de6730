/*
 * Renders a 1080-pixel square avatar showing the nickname's first character in white bold on the
 * theme blue. It stores the avatar as a PNG in the shared image collection. Every step runs inside
 * runCatching, so drawing or storage failures come back as a failed Result rather than being
 * thrown.
 */
package app.ui

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.provider.MediaStore
import com.cysara.changliao.ProfileActivity
import com.cysara.changliao.R
import kotlinx.coroutines.CoroutineScope

class LetterAvatarSaver(private val activity: ProfileActivity, private val nickname: String) {
    suspend fun save(scope: CoroutineScope): Result<Boolean> = runCatching {
        val size = 1080
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(activity.getColor(R.color.qq_blue))
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 430f
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
        }
        // Vertically centres the glyph on the canvas
        val baseline = size / 2f - (paint.ascent() + paint.descent()) / 2f
        // An empty nickname draws "?"; otherwise only the first character is drawn, uppercased, so
        // "alice" gives "A".
        canvas.drawText(nickname.firstOrNull()?.toString()?.uppercase() ?: "?", size / 2f, baseline, paint)
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "Matrix-IM-$nickname-${System.currentTimeMillis()}.png")
            put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // No pending flag is set here, so the entry exists in the collection from the
                // moment it is inserted.
                put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/即时通讯")
            }
        }
        val uri = activity.contentResolver.insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values
        ) ?: error("无法创建图片")
        // A null stream becomes an error and therefore a failed Result; otherwise the Result holds
        // the Boolean returned by compress.
        activity.contentResolver.openOutputStream(uri)?.use {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
        } ?: error("无法保存图片")
    }
}
