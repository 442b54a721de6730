/*
 * Checks the QR code flow in both directions: the account tab's user-code row opens my QR card,
 * whose bitmap is saved as a PNG file. That file is then decoded directly and through the scan
 * screen's album picker. myQr runs first in each test, since it registers the user and returns
 * both the picture and the user code the assertions compare against.
 */
package com.cysara.changliao

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.widget.ImageView
import android.widget.TextView
import app.chat2.ChatRepository
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** My QR card, and scanning a saved QR picture from the album. */
@Config(qualifiers = "w360dp-h640dp-hdpi")
class QrTest : AppTest() {
    /**
     * The nanosecond timestamp gives each saved picture its own file in the cache directory, and
     * PNG is lossless, so the file holds the bitmap exactly as shown.
     */
    private fun saved(bitmap: Bitmap): Uri = Uri.fromFile(File(app.cacheDir, "qr-${System.nanoTime()}.png").also { f ->
        f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    })

    /** My QR card's picture, saved as a file, and my user code. */
    private fun myQr(): Pair<Uri, String> {
        registeredUser()
        // Clears the auth_flow preferences, which hold the needs_nickname flag left by
        // registration, before the main screen opens.
        app.getSharedPreferences("auth_flow", 0).edit().clear().commit()
        val main = open(MainActivity::class.java)
        main.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.nav_account
        waitUntil { main.findViewById<android.view.View?>(R.id.rowUserCode)?.isShown == true }
        main.tap(R.id.rowUserCode)
        // The tap only records the started intent; opening MyQrActivity with it runs the card with
        // the extras the row passed.
        val qr = open(MyQrActivity::class.java, nextStarted())
        val code = runBlocking { ChatRepository(app).fetchProfile().getOrThrow().userCode!! }
        // The code text is compared with the userCode from the server profile, so the card must
        // show the server's value.
        waitUntil { qr.findViewById<TextView>(R.id.qrCodeText).text == "用户编码：$code" }
        val image = qr.findViewById<ImageView>(R.id.qrImage)
        waitUntil { image.drawable is BitmapDrawable }
        return saved((image.drawable as BitmapDrawable).bitmap) to code
    }

    @Test
    fun myQrCarriesMyFriendLink() {
        val (picture, code) = myQr()
        // The decoded content is a friend-add link carrying the user code.
        assertEquals("matrix-im://friend/add?userCode=$code", QrScanActivity.decodeQrFromUri(app, picture))
    }

    @Test
    fun aScannedAlbumPictureFindsTheUserAndAPlainPictureIsRefused() {
        val (picture, code) = myQr()
        val main = open(MainActivity::class.java)
        shadowOf(main).clickMenuItem(R.id.action_add)
        tapPopupItem("扫一扫")
        val scanIntent = nextStarted()
        val scan = open(QrScanActivity::class.java, scanIntent)
        fun pick(uri: Uri) {
            scan.tap(R.id.btnAlbum)
            // Answers the album request started by the tap with a picked picture, as the system
            // picker would.
            shadowOf(scan).receiveResult(nextStarted(), Activity.RESULT_OK, Intent().setData(uri))
        }
        // A plain white 200 by 200 picture holds no code, so a toast says so and the album button
        // stays usable.
        pick(saved(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }))
        waitForToast("未识别到二维码，请选择清晰的二维码图片")
        assertTrue(scan.findViewById<android.view.View>(R.id.btnAlbum).isEnabled) // another picture can be picked
        pick(picture)
        waitUntil { scan.isFinishing }
        // Hands the scan screen's result back to main as the answer to the request main started;
        // main then opens user search with the code as groupQuery.
        shadowOf(main).receiveResult(scanIntent, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
        val search = nextStarted()
        assertEquals(UserSearchActivity::class.java.name, search.component!!.className)
        assertEquals(code, search.getStringExtra("groupQuery"))
    }
}
