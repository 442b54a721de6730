/*
 * Walks the real-name form through its checks in order: a missing name, a short ID number and
 * missing photos, each answered by its own toast. Two solid-color PNGs are then fed back as picker
 * results and the form is submitted. After that, both the status text and the server's record must
 * show the pending state, with distinct front and back photo URLs.
 */
package com.cysara.changliao

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.widget.TextView
import app.api.ServerRule
import app.chat2.ChatRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Real-name verification: the form's checks, two photo uploads, the pending status. */
class IdentityTest : AppTest() {
    /**
     * Each color gets its own 64×40 file, so the two uploads differ in both name and content.
     */
    private fun photo(color: Int): Uri = Uri.fromFile(File(app.cacheDir, "id-$color.png").also { f ->
        f.outputStream().use { Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
    })

    @Test
    fun eachCheckSpeaksThenTheFormIsSentAndPending() {
        registeredUser()
        val screen = open(IdentityActivity::class.java)
        waitUntil { screen.findViewById<TextView>(R.id.statusText).text.startsWith("填写真实姓名") }
        fun submitAndSee(toast: String) { screen.tap(R.id.submitButton); waitForToast(toast) }
        submitAndSee("请填写真实姓名")
        screen.type(R.id.realNameInput, "张三")
        // This number has 17 characters and is refused for its length; adding an x makes 18 and
        // passes that check.
        screen.type(R.id.idNumberInput, "11010119900101123")
        submitAndSee("身份证号必须为18位")
        screen.type(R.id.idNumberInput, "11010119900101123x")
        submitAndSee("请上传身份证正反面照片")
        // Both picks begin with a tap on the front card. The submission still succeeds, and the
        // server ends up holding different front and back URLs.
        for (color in listOf(Color.RED, Color.BLUE)) {
            screen.tap(R.id.frontCard)
            shadowOf(screen).receiveResult(nextStarted(), Activity.RESULT_OK, Intent().setData(photo(color)))
        }
        submitAndSee("提交成功，请等待管理员审核")
        assertTrue(screen.findViewById<TextView>(R.id.statusText).text.startsWith("实名认证审核中\n张三  110"))
        val status = runBlocking { ChatRepository(app).getIdentity() }
        assertEquals("pending", status.status)
        assertTrue(ServerRule.page(status.frontUrl).isNotEmpty() && status.frontUrl != status.backUrl)
    }
}
