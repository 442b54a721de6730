/*
 * Saves a payout account from the add-payout form. The save first uploads a newly picked QR image
 * if one is needed, then builds a request whose fields depend on the account type. It updates an
 * existing account or creates a new one, and reports the outcome with a toast. The progress bar
 * stays visible for the whole upload and save.
 */
package app.ui

import android.net.Uri
import android.view.View
import android.widget.Toast
import app.model.CreatePayoutAccountRequest
import app.media3.prepareMedia
import com.cysara.changliao.AddPayoutAccountActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

internal suspend fun savePayoutAccount(
    activity: AddPayoutAccountActivity,
    accountName: String,
    accountNo: String,
    bankName: String,
    branchName: String
) {
    // The bar is hidden again before either outcome is handled, because runCatching turns every
    // failure into a result and never throws past this point.
    activity.progressBar.visibility = View.VISIBLE
    val result = runCatching {
        // A newly picked QR image (wechat or alipay) is uploaded first; otherwise the URL already
        // held is kept, and a bank account sends none.
        val method = activity.accountType
        val qrImage = activity.selectedQrImage
        val qrUrl = if (method == "bank") "" else if (qrImage != null) uploadQrImage(activity, qrImage) else activity.qrCodeUrl
        // Each type blanks the fields it does not use: wechat drops the account number, and only
        // bank keeps the bank and branch names.
        val request = CreatePayoutAccountRequest(
            method = method,
            accountName = accountName,
            accountNo = if (method == "wechat") "" else accountNo,
            bankName = if (method == "bank") bankName else "",
            branchName = if (method == "bank") branchName else "",
            qrUrl = qrUrl,
            scope = activity.intent.getStringExtra("wallet_scope") ?: "personal"
        )
        // A positive accountId means an existing account is being edited. getOrThrow turns a
        // failed repository result into an exception that runCatching captures.
        if (activity.accountId > 0) activity.repository.updateAccount(activity.accountId, request).getOrThrow()
        else activity.repository.createAccount(request).getOrThrow()
    }
    activity.progressBar.visibility = View.GONE
    result.onSuccess { account ->
        val message = if (activity.accountType == "bank" && account?.status != "approved") {
            "银行卡已提交，审核通过后才能提现"
        } else {
            "收款方式已保存"
        }
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        activity.finish()
    }
    // The exception message is shown when present, otherwise a generic save-failure text.
    result.onFailure { Toast.makeText(activity, it.message ?: "保存失败", Toast.LENGTH_SHORT).show() }
}

private suspend fun uploadQrImage(activity: AddPayoutAccountActivity, uri: Uri): String {
    // The image is prepared as a local file on the IO dispatcher. The finally block deletes that
    // file whether the upload succeeds or throws.
    val file = withContext(Dispatchers.IO) { prepareMedia("m.image", activity, uri) }
    try {
        val part = MultipartBody.Part.createFormData("file", "payout_qr.jpg", file.asRequestBody("image/jpeg".toMediaTypeOrNull()))
        return activity.repository.uploadMedia(part).getOrThrow().url
    } finally {
        file.delete()
    }
}

/** The save in launch-block form, for the form's submit button. */
class PayoutSaveLambda(
    private val activity: AddPayoutAccountActivity,
    private val accountName: String,
    private val accountNo: String,
    private val bankName: String,
    private val branchName: String,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The coroutine scope passed in is ignored; the save runs in the caller's coroutine.
     */
    override suspend fun invoke(scope: CoroutineScope) = savePayoutAccount(activity, accountName, accountNo, bankName, branchName)
}
