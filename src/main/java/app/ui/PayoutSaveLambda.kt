package app.ui

import android.view.View
import android.widget.Toast
import app.model.CreatePayoutAccountRequest
import com.cysara.changliao.AddPayoutAccountActivity

internal suspend fun savePayoutAccount(
    activity: AddPayoutAccountActivity,
    aliNumber: String,
    wechatNumber: String,
    cardNumber: String,
    bank: String,
    branch: String
) {
    activity.progressBar.visibility = View.VISIBLE
    val result = runCatching {
        // QR recognition runs only for wechat or alipay when an image was picked; otherwise qrInfo
        // is sent as an empty string.
        val qrJson = if ((activity.payType == "wechat" || activity.payType == "alipay") && activity.qrUri != null) {
            AddPayoutAccountActivity.recognizeQr(
                activity,
                activity.qrUri!!
            )
        } else ""
        val request = CreatePayoutAccountRequest(
            payType = activity.payType,
            wechatNumber = if (activity.payType == "wechat") "" else aliNumber,
            aliNumber = if (activity.payType == "alipay") wechatNumber else if (activity.payType == "bank") cardNumber else "",
            bank = if (activity.payType == "bank") bank else "",
            branch = if (activity.payType == "bank") branch else "",
            qrInfo = qrJson,
            userId = activity.userId.value
        )
        // A positive accountId updates that account, while zero or negative creates one.
        // getOrThrow turns a failed result into the failure branch.
        if (activity.accountId > 0) activity.repository.updateAccount(activity.accountId, request).getOrThrow()
        else activity.repository.createAccount(request).getOrThrow()
    }
    // Hidden on both outcomes, since runCatching captures every exception thrown above.
    activity.progressBar.visibility = View.GONE
    // A null account or a bank account not yet approved gets the pending-review message instead.
    result.onSuccess { account ->
        val message = if (activity.payType == "bank" && account?.status != "approved") {
            "银行卡已提交，审核通过后才能提现"
        } else {
            "收款方式已保存"
        }
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        activity.finish()
    }
    result.onFailure { Toast.makeText(activity, it.message ?: "保存失败", Toast.LENGTH_SHORT).show() }
}
