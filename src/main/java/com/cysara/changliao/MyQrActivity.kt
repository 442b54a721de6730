package com.cysara.changliao

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.chat2.ChatRepository
import app.ui.GroupQrLoader
import app.ui.QrActionClickListener
import app.ui.QrLookupCoroutine
import app.ui.createGroupJoinQr
import app.ui.listeners.ClickListener
import app.ui.loadFriendQr
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import insets.ToolbarInsets
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * My QR code (matrix-im://friend/add?userCode=…), or with group_room_id a group's ID and QR code
 * (GroupQrLoader). Tapping the group QR shares it, a long press on the ID shows the join code;
 * the error text retries.
 */
class MyQrActivity : AppCompatActivity() {
    lateinit var repository: ChatRepository
    lateinit var titleView: TextView
    lateinit var idView: TextView
    lateinit var avatarView: ImageView
    lateinit var qrView: ImageView
    lateinit var qrContainer: View
    lateinit var errorView: TextView
    val loadingFlag = Ref.BooleanRef()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_qr)
        repository = ChatRepository(this)
        titleView = findViewById(R.id.qrName)
        idView = findViewById(R.id.qrCodeText)
        avatarView = findViewById(R.id.qrAvatar)
        qrView = findViewById(R.id.qrImage)
        qrContainer = findViewById(R.id.qrContainer)
        errorView = findViewById(R.id.qrError)
        ToolbarInsets.applyInsets(this, findViewById<View>(R.id.qrHeader), findViewById(R.id.qrContent))
        findViewById<View>(R.id.qrBack).setOnClickListener(ClickListener(9, this))

        val roomId = intent.getStringExtra("group_room_id").orEmpty()
        if (roomId.isBlank()) {
            findViewById<TextView>(R.id.qrTitle).text = "我的二维码"
            findViewById<TextView>(R.id.qrHint).text = "扫一扫上面的二维码，加我为好友"
            loadFriendQr(repository, titleView, idView, avatarView, qrView)
            return
        }
        findViewById<TextView>(R.id.qrTitle).text = "群二维码"
        findViewById<TextView>(R.id.qrHint).text = "扫一扫上面的二维码，申请加入群聊"
        titleView.text = intent.getStringExtra("groupTitle").orEmpty()
        errorView.setOnClickListener(
            QrActionClickListener(loadingFlag, qrContainer, errorView, qrView, titleView, this, roomId, repository, "", idView, avatarView)
        )
        loadingFlag.element = true
        lifecycleScope.launch { QrLookupCoroutine(this@MyQrActivity, roomId).execute() }
    }

    /** Shares the group's join link and ID as text. */
    fun share(groupId: String) {
        val text = "邀请你加入群聊，群 ID：$groupId\nmatrix-im://group/join?groupId=$groupId"
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), "分享群二维码"))
    }

    /** Shows the join QR code of the group ID in a dialog, with a button to copy the ID. */
    fun showQrCode(groupId: String) {
        lifecycleScope.launch {
            val image = ImageView(this@MyQrActivity)
            image.setImageBitmap(createGroupJoinQr(groupId))
            AlertDialog.Builder(this@MyQrActivity)
                .setTitle("群 ID：$groupId")
                .setView(image)
                .setPositiveButton("复制群 ID") { _, _ ->
                    val clipboard = getSystemService(ClipboardManager::class.java)
                    clipboard.setPrimaryClip(ClipData.newPlainText("groupId", groupId))
                    Toast.makeText(this@MyQrActivity, "群 ID 已复制", Toast.LENGTH_SHORT).show()
                }
                .setNegativeButton("关闭", null)
                .show()
        }
    }

    /** A black-on-white QR code bitmap of content. */
    fun createQrCode(content: String): Bitmap {
        val size = 720
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 1, EncodeHintType.CHARACTER_SET to "UTF-8"))
        val pixels = IntArray(size * size)
        for (y in 0 until size) {
            for (x in 0 until size) pixels[y * size + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }

    companion object {
        /** Retry of the group QR after a failure; ignored while a load runs. */
        @JvmStatic
        fun retryGroupQr(
            loading: Ref.BooleanRef, qrContainer: View, errorView: View, qrView: ImageView, titleView: TextView,
            activity: MyQrActivity, roomId: String, repository: ChatRepository, fallbackId: String, idView: TextView, avatarView: ImageView,
        ) {
            if (loading.element) return
            loading.element = true
            errorView.visibility = View.GONE
            activity.lifecycleScope.launch {
                GroupQrLoader(roomId, repository, fallbackId.ifBlank { null }, titleView, idView, qrView, qrContainer, errorView, loading, activity, avatarView).load()
            }
        }

        /** Loads the group's profile and shows its ID and QR code on the screen. */
        @JvmStatic
        suspend fun lookupRoom(activity: MyQrActivity, roomId: String) {
            activity.errorView.visibility = View.GONE
            GroupQrLoader(
                roomId, activity.repository, null, activity.titleView, activity.idView, activity.qrView,
                activity.qrContainer, activity.errorView, activity.loadingFlag, activity, activity.avatarView,
            ).load()
        }
    }
}
