/*
 * Loads the user's verification status and shows it. Approved and pending hide the form; rejected
 * and any other status show it. Photo picks fill the front slot, then the back slot. submit checks
 * the form and uploads both photos one after the other. It then sends the resulting urls with the
 * name and id number, and shows the returned status through the same populate used on load.
 */
package com.cysara.changliao

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import app.chat2.ChatRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.media3.prepareMedia
import app.model.IdentityStatus
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * 实名认证：填写真实姓名、身份证号并上传正反面照片，显示审核状态。
 */
class IdentityActivity : AppCompatActivity() {

    lateinit var repository: ChatRepository
    private lateinit var progressBar: ProgressBar
    /**
     * Stays true until load finishes, whether it succeeds or fails. Until then a picked image is
     * dropped, though the picker still opens.
     */
    var isLoading = true
    var identitySubmitted = false
    var frontImageUri: Uri? = null
    var backImageUri: Uri? = null

    /**
     * All four tap targets launch this one picker, so the slot is chosen by what is already
     * filled, not by which card was tapped. The first pick goes to front and the second to back. A
     * third replaces front and clears back, so the next pick fills back again.
     */
    val pickImageLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri == null) return@registerForActivityResult
        if (isLoading) return@registerForActivityResult
        when {
            frontImageUri == null -> {
                frontImageUri = uri
                // The label shows the uri's last path segment, or a fixed text when it has none.
                findViewById<TextView>(R.id.frontLabel).text = "已选 ${uri.lastPathSegment ?: "正面照片"}"
            }
            backImageUri == null -> {
                backImageUri = uri
                findViewById<TextView>(R.id.backLabel).text = "已选 ${uri.lastPathSegment ?: "反面照片"}"
            }
            else -> {
                frontImageUri = uri
                backImageUri = null
                findViewById<TextView>(R.id.frontLabel).text = "已选 ${uri.lastPathSegment ?: "正面照片"}"
                findViewById<TextView>(R.id.backLabel).text = "点击选择反面照片"
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_identity)
        repository = ChatRepository(this)
        progressBar = findViewById(R.id.progressBar)
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        findViewById<View>(R.id.frontCard).setOnClickListener { pickImageLauncher.launch("image/*") }
        findViewById<View>(R.id.backCard).setOnClickListener { pickImageLauncher.launch("image/*") }
        findViewById<View>(R.id.frontImage).setOnClickListener { pickImageLauncher.launch("image/*") }
        findViewById<View>(R.id.backImage).setOnClickListener { pickImageLauncher.launch("image/*") }
        findViewById<View>(R.id.submitButton).setOnClickListener { submit() }
        lifecycleScope.launch { load() }
    }

    private suspend fun load() {
        progressBar.visibility = View.VISIBLE
        // getIdentity returns the status directly; runCatching turns a thrown error into the
        // toast.
        runCatching { repository.getIdentity() }.onSuccess {
            isLoading = false
            progressBar.visibility = View.GONE
            populate(it)
        }.onFailure {
            isLoading = false
            progressBar.visibility = View.GONE
            Toast.makeText(this@IdentityActivity, it.message ?: "加载实名认证状态失败", Toast.LENGTH_SHORT).show()
        }
    }

    fun populate(status: IdentityStatus) {
        val statusText = findViewById<TextView>(R.id.statusText)
        val formArea = findViewById<View>(R.id.formArea)
        val photoArea = findViewById<View>(R.id.photoRow)
        val actionArea = findViewById<View>(R.id.buttonRow)
        // Any status other than the three named ones, including none yet, shows the empty form
        // with instructions.
        when (status.status) {
            "approved" -> {
                // identitySubmitted is true for approved and pending only.
                identitySubmitted = true
                statusText.setBackgroundResource(R.drawable.bg_status_green)
                statusText.setTextColor(0xFF1B7A45.toInt())
                statusText.text = "已通过实名认证\n${status.realName}  ${status.idNumberMasked}\n可以申请提现。"
                formArea.visibility = View.GONE
                photoArea.visibility = View.GONE
                actionArea.visibility = View.GONE
            }
            "pending" -> {
                identitySubmitted = true
                statusText.setBackgroundResource(R.drawable.bg_status_orange)
                statusText.setTextColor(0xFF8A5A12.toInt())
                statusText.text = "实名认证审核中\n${status.realName}  ${status.idNumberMasked}\n通过后才能申请提现，审核期间可以领取红包。"
                formArea.visibility = View.GONE
                photoArea.visibility = View.GONE
                actionArea.visibility = View.GONE
            }
            "rejected" -> {
                identitySubmitted = false
                statusText.setBackgroundResource(R.drawable.bg_status_error)
                statusText.setTextColor(0xFFB42318.toInt())
                statusText.text = buildString {
                    append("实名认证未通过，请修改后重新提交。")
                    // The reason line is added only when the server gave a non-blank one.
                    if (status.rejectReason.isNotBlank()) append("\n拒绝原因：${status.rejectReason}")
                }
                formArea.visibility = View.VISIBLE
                photoArea.visibility = View.VISIBLE
                actionArea.visibility = View.VISIBLE
            }
            else -> {
                identitySubmitted = false
                statusText.setBackgroundResource(R.drawable.bg_status_blue)
                statusText.setTextColor(0xFF1D4E89.toInt())
                statusText.text = "填写真实姓名、身份证号，并上传身份证正反面照片。审核通过后才能申请提现，未实名可以领取红包。"
                formArea.visibility = View.VISIBLE
                photoArea.visibility = View.VISIBLE
                actionArea.visibility = View.VISIBLE
            }
        }
    }

    private fun submit() {
        val realName = findViewById<EditText>(R.id.realNameInput).text.toString()
        // Trimmed and uppercased before the check, so a lowercase final x is sent as X. The only
        // format check is a length of exactly 18.
        val idNumber = findViewById<EditText>(R.id.idNumberInput).text.toString().trim().uppercase()
        // The name is checked for blank here and trimmed only when sent.
        if (realName.isBlank()) {
            Toast.makeText(this, "请填写真实姓名", Toast.LENGTH_SHORT).show()
            return
        }
        if (idNumber.length != 18) {
            Toast.makeText(this, "身份证号必须为18位", Toast.LENGTH_SHORT).show()
            return
        }
        val frontUri = frontImageUri
        val backUri = backImageUri
        if (frontUri == null || backUri == null) {
            Toast.makeText(this, "请上传身份证正反面照片", Toast.LENGTH_SHORT).show()
            return
        }
        // The button stays disabled after success; only the failure branch re-enables it.
        progressBar.visibility = View.VISIBLE
        findViewById<View>(R.id.submitButton).isEnabled = false
        lifecycleScope.launch {
            runCatching {
                // Sequential: if the front upload throws, the back is not uploaded and nothing is
                // submitted.
                val imageFront = uploadImage(frontUri, "front.jpg")
                val imageBack = uploadImage(backUri, "back.jpg")
                repository.submitIdentity(realName.trim(), idNumber, imageFront, imageBack)
            }.onSuccess { status ->
                progressBar.visibility = View.GONE
                // The returned status redraws the screen, so a pending result hides the form.
                populate(status)
                Toast.makeText(this@IdentityActivity, "提交成功，请等待管理员审核", Toast.LENGTH_SHORT).show()
            }.onFailure {
                progressBar.visibility = View.GONE
                findViewById<View>(R.id.submitButton).isEnabled = true
                Toast.makeText(this@IdentityActivity, it.message ?: "提交失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private suspend fun uploadImage(uri: Uri, name: String): String {
        // prepareMedia runs on the IO dispatcher. The file it returns is deleted afterwards
        // whether or not the upload succeeds.
        val file = withContext(Dispatchers.IO) { prepareMedia("m.image", this@IdentityActivity, uri) }
        try {
            // Sent as image/jpeg under the form field "file" with the given name, whatever the
            // source format.
            val body = file.asRequestBody("image/jpeg".toMediaTypeOrNull())
            val part = MultipartBody.Part.createFormData("file", name, body)
            // getOrThrow makes a failed upload throw into submit's runCatching; the returned url
            // is what submitIdentity receives.
            return repository.uploadMedia(part).getOrThrow().url
        } finally {
            file.delete()
        }
    }
}
