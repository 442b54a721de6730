/*
 * Drives one screen in two modes. With a packet_id extra it shows that packet's details, and
 * bindPacket fills in the summary, the caller's amount, the state and the list of claims. Without
 * one it builds the sending form: exclusiveMode and selectedRecipient decide which rows
 * refreshModeViews shows, and LoadRedPacketFormTask is started. setLoading and showToast are
 * shared by both modes, and showPasswordForm swaps the form for the payment-password panel.
 */
package com.cysara.changliao

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.chat2.ChatRepository
import app.model.CreateRedPacketRequest
import app.ui.RedPacketWalletLoader
import app.ui.openRedPacket
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import androidx.appcompat.app.AppCompatActivity
import app.ui.ActionClickListener
import app.ui.RedPacketClickListener
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import app.model.RedPacketDetail

/** 发红包、拆红包、红包详情，统一使用此页面完成 */
class RedPacketActivity : AppCompatActivity() {

    lateinit var api: ChatRepository
    val repository: ChatRepository get() = api
    var exclusiveMode = false
    var selectedRecipient = ""
    var passwordSet = false
    var passwordEditing = false
    /** The chosen exclusive member's user id (set by the member picker). */
    var selectedMemberUserId = 0L
    val exclusiveSelectedUserId: Long get() = selectedMemberUserId

    companion object {
        @JvmStatic
        fun bindPacket(activity: RedPacketActivity, packet: RedPacketDetail) {
            // An empty or whitespace greeting falls back to a fixed blessing line.
            val greeting = packet.greeting.ifBlank { "恭喜发财，大吉大利" }
            // The recipient line is added only when the packet is exclusive and has a name.
            // Otherwise only the greeting shows.
            val summaryText = if (packet.exclusive && packet.exclusiveName.isNotBlank()) {
                "发给${packet.exclusiveName}的专属红包\n$greeting"
            } else {
                greeting
            }
            activity.findViewById<TextView>(R.id.packetSummaryText).text = summaryText

            val mineText = activity.findViewById<TextView>(R.id.packetMineText)
            // The caller's own amount appears only once they have claimed.
            if (packet.claimed) {
                mineText.visibility = View.VISIBLE
                mineText.text = "¥${packet.mineAmount}"
            } else {
                mineText.visibility = View.GONE
            }

            val stateText = when {
                // Expiry is checked first, so a packet that is both expired and finished shows the
                // expired text. With 2 of 5 claimed and neither condition true, the text shows
                // 2/5.
                packet.expired || packet.status == "expired" -> "已过期，未领取金额已退回"
                packet.status == "finished" -> "已领完"
                else -> "已领取 ${packet.claimedCount}/${packet.count} 个"
            }
            activity.findViewById<TextView>(R.id.packetStateText).text =
                "${packet.senderName}的红包 · $stateText\n共 ¥${packet.amount} / ${packet.count} 个，已领 ¥${packet.claimedAmount}"

            val claimedList = activity.findViewById<LinearLayout>(R.id.claimsList)
            // The list is cleared first, so binding the same packet again does not duplicate rows.
            claimedList.removeAllViews()

            val openBtn = activity.findViewById<MaterialButton>(R.id.packetActionButton)
            // The open button appears only when canClaim is true, and its click carries this
            // packet.
            if (packet.canClaim) {
                openBtn.visibility = View.VISIBLE
                openBtn.text = "开"
                openBtn.setOnClickListener(ActionClickListener(10, activity, packet))
            } else {
                openBtn.visibility = View.GONE
            }

            if (packet.claims.isEmpty()) {
                val empty = TextView(activity).apply {
                    text = "还没有人领取"
                    setTextColor(activity.getColor(R.color.red_packet_hint))
                }
                claimedList.addView(empty)
            } else {
                val fmt = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
                packet.claims.forEach { claim ->
                    val row = TextView(activity)
                    val best = if (claim.bestLuck) " · 手气最佳" else ""
                    // A claimedAt of 0 or below prints no time, and a blank name falls back to a
                    // generic label.
                    val time = if (claim.claimedAt > 0) fmt.format(Date(claim.claimedAt)) else ""
                    val name = claim.displayName.ifBlank { "用户" }
                    row.text = "$name$best  ¥${claim.amount}\n$time"
                    row.setPadding(0, 16, 0, 16)
                    row.setTextColor(activity.getColor(R.color.red_packet_text))
                    claimedList.addView(row)
                }
            }
        }

        @JvmStatic
        fun showMaskDots(dots: ArrayList<TextView>, builder: StringBuilder) {
            // Dots fill from the left, one per character in the builder. With six dots and a
            // length of 2, the first two show ● and the rest are empty.
            dots.forEachIndexed { index, dot ->
                dot.text = if (index < builder.length) "●" else ""
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_red_packet)
        api = ChatRepository(this)

        findViewById<MaterialToolbar>(R.id.redPacketToolbar).setNavigationOnClickListener(RedPacketClickListener(this, 0))

        val packetId = intent.getStringExtra("packet_id").orEmpty()
        // With a packet id the page only shows that packet's details
        if (packetId.isNotBlank()) {
            findViewById<MaterialToolbar>(R.id.redPacketToolbar).title = "红包详情"
            findViewById<View>(R.id.redPacketContainer).visibility = View.GONE
            findViewById<View>(R.id.passwordCard).visibility = View.GONE
            findViewById<View>(R.id.packetDetailContainer).visibility = View.VISIBLE
            findViewById<MaterialButton>(R.id.packetActionButton).visibility = View.GONE
            setLoading(true)
            lifecycleScope.launch { openRedPacket(this@RedPacketActivity, packetId) }
            return
        }

        val direct = intent.getBooleanExtra("direct", false)
        // A direct launch always starts in normal mode, whatever startExclusive says.
        exclusiveMode = !direct && intent.getBooleanExtra("startExclusive", false)

        val showModeSwitch = !direct
        findViewById<View>(R.id.modeRow).visibility = if (showModeSwitch) View.VISIBLE else View.GONE
        findViewById<View>(R.id.modeLabel).visibility = if (showModeSwitch) View.VISIBLE else View.GONE
        findViewById<View>(R.id.modeRow).setOnClickListener(RedPacketClickListener(this, 1))
        findViewById<View>(R.id.recipientRow).setOnClickListener(RedPacketClickListener(this, 2))
        findViewById<View>(R.id.countRow).visibility = if (showModeSwitch) View.VISIBLE else View.GONE
        findViewById<View>(R.id.countLabel).visibility = if (showModeSwitch) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.passwordCardButton).setOnClickListener(RedPacketClickListener(this, 3))
        findViewById<MaterialButton>(R.id.packetActionButton).setOnClickListener(RedPacketClickListener(this, 4))
        refreshModeViews()
        lifecycleScope.launch { RedPacketWalletLoader(this@RedPacketActivity).load() }
    }

    fun refreshModeViews() {
        // Reads "direct" from the intent again instead of keeping it in a field, so this can be
        // called again after a mode switch.
        val direct = intent.getBooleanExtra("direct", false)
        findViewById<TextView>(R.id.modeText).text = if (exclusiveMode) "专属红包" else "普通红包"
        // The count rows are shown only for a normal packet outside direct mode.
        val showNumber = !direct && !exclusiveMode
        findViewById<View>(R.id.countRow).visibility = if (showNumber) View.VISIBLE else View.GONE
        findViewById<View>(R.id.countLabel).visibility = if (showNumber) View.VISIBLE else View.GONE
        // The recipient picker is shown only in exclusive mode outside direct mode. The view below
        // copies its visibility.
        findViewById<View>(R.id.recipientRow).visibility = if (direct || !exclusiveMode) View.GONE else View.VISIBLE
        findViewById<View>(R.id.recipientLabel).visibility = findViewById<View>(R.id.recipientRow).visibility
        findViewById<TextView>(R.id.recipientText).text = selectedRecipient.ifBlank { "请选择" }
    }

    fun setLoading(loading: Boolean) {
        findViewById<ProgressBar>(R.id.progressBar).visibility = if (loading) View.VISIBLE else View.GONE
        // The main button is disabled while loading, which prevents duplicate submits.
        findViewById<MaterialButton>(R.id.packetActionButton).isEnabled = !loading
    }

    fun showPasswordForm() {
        passwordEditing = true
        findViewById<View>(R.id.redPacketContainer).visibility = View.GONE
        findViewById<View>(R.id.passwordCard).visibility = View.VISIBLE
        // The old password row and the "modify" title appear only when a password already exists.
        findViewById<View>(R.id.oldPasswordRow).visibility = if (passwordSet) View.VISIBLE else View.GONE
        findViewById<MaterialToolbar>(R.id.redPacketToolbar).title = if (passwordSet) "修改支付密码" else "设置支付密码"
        findViewById<MaterialButton>(R.id.packetActionButton).text = "保存支付密码"
    }


    fun setBusy(busy: Boolean) = setLoading(busy)

    /**
     * Pays and sends the packet once the 6-digit payment password is entered: success closes the
     * keypad and the screen; a failure resets the keypad through onFailed with the message.
     */
    suspend fun sendRedPacketDirect(activity: RedPacketActivity, amount: String, count: Int, greeting: String, pin: String, dialog: Dialog, onFailed: Function1<*, *>) {
        val roomId = activity.intent.getStringExtra("room_id").orEmpty()
        val exclusiveUserId = if (activity.exclusiveMode) activity.exclusiveSelectedUserId else 0L
        activity.repository.createRedPacket(roomId, CreateRedPacketRequest(amount, count, greeting, pin, exclusiveUserId))
            .onSuccess {
                dialog.dismiss()
                activity.showToast("红包已发出")
                activity.finish()
            }.onFailure {
                @Suppress("UNCHECKED_CAST")
                (onFailed as (String) -> Any?).invoke(it.message ?: "支付失败")
            }
        activity.setLoading(false)
    }

    fun showToast(msg: String?) {
        // A null message falls back to a generic failure text.
        Toast.makeText(this, msg ?: "操作失败", Toast.LENGTH_SHORT).show()
    }

}
