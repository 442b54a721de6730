package app.ui

import android.view.View
import android.widget.TextView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.cysara.changliao.R
import com.cysara.changliao.RedPacketActivity

class RedPacketPasswordSaver(
    private val activity: RedPacketActivity,
    private val oldPassword: String?,
    private val newPassword: String?
) {
    suspend fun save() {
        // Null passwords are sent as empty strings.
        activity.repository.setPaymentPassword(oldPassword.orEmpty(), newPassword.orEmpty())
            .onSuccess {
                activity.passwordSet = true
                activity.findViewById<MaterialToolbar>(R.id.redPacketToolbar).title = "发红包"
                activity.findViewById<TextView>(R.id.passwordCardButton).text = "修改支付密码"
                activity.passwordEditing = false
                activity.findViewById<View>(R.id.redPacketContainer).visibility = View.VISIBLE
                activity.findViewById<View>(R.id.passwordCard).visibility = View.GONE
                activity.findViewById<View>(R.id.passwordTodo).visibility = View.GONE
                activity.findViewById<MaterialButton>(R.id.packetActionButton).apply {
                    visibility = View.VISIBLE
                    text = "塞钱进红包"
                }
                activity.showToast("支付密码已保存")
            }
            .onFailure { activity.showToast(it.message) }
        // Loading is cleared after either outcome, and a failure only shows its message as a
        // toast.
        activity.setLoading(false)
    }
}
