/*
 * The form's state lives in accountType, selectedBank, qrUri and qrCodeUrl. When editing, onCreate
 * prefills them from the intent. selectAccountType and selectBank change them and toggle the
 * matching views, and PayoutFormClickListener reads them on save. A newly picked QR image is held
 * as qrUri and shown at once. recognizeQr later checks that the image decodes as a QR code before
 * uploading it, while qrCodeUrl holds the URL of a code saved earlier.
 */
package com.cysara.changliao

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import app.chat2.ChatRepository
import app.image.TaskFunction
import app.media3.prepareMedia
import app.ui.PayoutFormClickListener
import coil.load
import insets.ToolbarInsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Adds or (with payout_id) edits a payout account of scope wallet_scope: WeChat (collection QR
 * code), Alipay (account, name and QR code) or bank card (holder, card number, bank, branch).
 * PayoutFormClickListener codes: 0 back, 1/2 pick the QR image, 3 wechat, 4 alipay, 5 bank,
 * 6 choose the bank, 7 save.
 */
class AddPayoutAccountActivity : AppCompatActivity() {
    lateinit var repository: ChatRepository
    lateinit var progressBar: View
    /** The wallet scope (TaskFunction 4 reads wallet_scope). */
    val walletScope = lazy(TaskFunction(4, this))
    /**
     * 0 means a new account. Any positive payout_id switches the title and the prefill to edit
     * mode.
     */
    var accountId: Long = 0
    var accountType: String = "wechat"
    val payType: String get() = accountType
    /**
     * The last entry "其他" is the catch-all. A saved bank name that is not in this list selects it,
     * and the name itself goes into otherBankInput.
     */
    val bankNames = arrayOf("中国工商银行", "中国建设银行", "中国农业银行", "中国银行", "交通银行", "招商银行", "中国邮政储蓄银行", "其他")
    var selectedBank: String = ""
    var qrUri: Uri? = null
    val selectedQrImage: Uri? get() = qrUri
    var qrCodeUrl: String = ""

    /**
     * A cancelled pick (null uri) keeps the previous image and qrUri.
     */
    val imagePickerLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) {
                qrUri = uri
                findViewById<ImageView>(R.id.qrPreview).apply {
                    visibility = View.VISIBLE
                    setImageURI(uri)
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_payout_account)
        repository = ChatRepository(this)
        progressBar = findViewById(R.id.payoutProgress)
        ToolbarInsets.applyInsets(this, findViewById<View>(R.id.payoutHeader), findViewById(R.id.payoutContent))
        val clicks = mapOf(
            R.id.payoutBack to 0, R.id.qrUploadRow to 1, R.id.qrPreview to 2, R.id.typeWechat to 3,
            R.id.typeAlipay to 4, R.id.typeBank to 5, R.id.bankChooser to 6, R.id.payoutSave to 7,
        )
        // Each view gets its own listener, carrying the action code paired with its id in the map
        // above.
        for ((id, action) in clicks) findViewById<View>(id).setOnClickListener(PayoutFormClickListener(this, action))

        accountId = intent.getLongExtra("payout_id", 0L)
        findViewById<TextView>(R.id.payoutTitle).text = if (accountId > 0) "编辑收款方式" else "添加收款方式"
        val method = intent.getStringExtra("method").orEmpty()
        if (accountId > 0) {
            findViewById<EditText>(R.id.nameInput).setText(intent.getStringExtra("account_name").orEmpty())
            val accountNo = intent.getStringExtra("account_no").orEmpty()
            // A bank account's number goes into the card-number field; the number of any other
            // type goes into the account field.
            findViewById<EditText>(if (method == "bank") R.id.cardNumberInput else R.id.accountInput).setText(accountNo)
            findViewById<EditText>(R.id.branchInput).setText(intent.getStringExtra("branch_name").orEmpty())
            val bankName = intent.getStringExtra("bank_name").orEmpty()
            if (bankName.isNotBlank()) {
                if (bankName in bankNames) {
                    selectBank(bankName)
                } else {
                    selectBank("其他")
                    findViewById<EditText>(R.id.otherBankInput).setText(bankName)
                }
            }
            qrCodeUrl = intent.getStringExtra("qr_url").orEmpty()
            if (qrCodeUrl.isNotBlank()) {
                findViewById<ImageView>(R.id.qrPreview).apply {
                    visibility = View.VISIBLE
                    // A relative path is joined to the base URL after its leading slashes are
                    // dropped; for example "/media/q.png" becomes baseUrl + "media/q.png".
                    // Absolute http(s) URLs load as they are.
                    load(if (qrCodeUrl.startsWith("http")) qrCodeUrl else app.api.ApiUrls.baseUrl + qrCodeUrl.trimStart('/'))
                }
            }
        }
        // Runs after the prefill so the chosen type's visibility rules apply last. A missing or
        // unknown method falls back to wechat.
        selectAccountType(if (method in setOf("wechat", "alipay", "bank")) method else "wechat")
    }

    /** Switches the form to type ("wechat", "alipay" or "bank"), showing only its fields. */
    fun selectAccountType(type: String) {
        accountType = type
        fun show(id: Int, visible: Boolean) {
            findViewById<View>(id).visibility = if (visible) View.VISIBLE else View.GONE
        }
        // The QR section shows for wechat and alipay, the account field only for alipay, and the
        // bank section only for bank.
        val bank = type == "bank"
        show(R.id.qrSection, !bank)
        show(R.id.accountInput, type == "alipay")
        show(R.id.bankSection, bank)
        findViewById<EditText>(R.id.nameInput).hint = if (bank) "持卡人姓名" else "收款人姓名"
        // The chip of the chosen type is selected and fully opaque; the others are unselected and
        // dimmed to half alpha.
        for ((id, t) in listOf(R.id.typeWechat to "wechat", R.id.typeAlipay to "alipay", R.id.typeBank to "bank")) {
            findViewById<TextView>(id).apply {
                isSelected = t == type
                alpha = if (t == type) 1f else .5f
            }
        }
    }

    /** The bank list's choice; "其他" shows the field for another bank's name. */
    fun selectBank(name: String) {
        selectedBank = name
        findViewById<TextView>(R.id.bankChooser).text = name
        findViewById<View>(R.id.otherBankInput).visibility = if (name == "其他") View.VISIBLE else View.GONE
    }

    companion object {
        /**
         * Checks that the picked image holds a readable QR code, then uploads it and returns its
         * URL (the account's qrUrl).
         */
        @JvmStatic
        suspend fun recognizeQr(activity: AddPayoutAccountActivity, uri: Uri): String {
            // Decoding runs on the IO dispatcher. A null or blank result throws, so nothing is
            // uploaded for an image without a readable code.
            val text = withContext(Dispatchers.IO) { QrScanActivity.decodeQrFromUri(activity, uri) }
            if (text.isNullOrBlank()) throw IllegalStateException("未识别到收款码，请选择清晰的收款码图片")
            // Any upload failure reaches the caller through getOrThrow. Only a successful upload
            // returns the URL.
            val file = prepareMedia("m.image", activity, uri)
            val part = MultipartBody.Part.createFormData("file", file.name, file.asRequestBody("image/*".toMediaTypeOrNull()))
            return activity.repository.uploadMedia(part).getOrThrow().url
        }
    }
}
