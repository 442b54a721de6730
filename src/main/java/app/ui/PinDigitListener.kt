/*
 * Handles a tap on one digit key of a six-digit PIN pad used to send a red packet. The keys'
 * listeners share a processing flag, a digit buffer, and the same views. Each tap appends a digit,
 * clears the message line, and redraws the mask dots. The sixth digit locks further input, shows
 * loading, and starts `SendRedPacketCoroutine` with the PIN and a callback that unlocks and clears
 * the pad.
 */
package app.ui

import android.app.Dialog
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.cysara.changliao.RedPacketActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

class PinDigitListener(
    private val digit: Char,
    private val processing: Ref.BooleanRef,
    private val buffer: StringBuilder,
    private val display: TextView,
    private val activity: RedPacketActivity,
    private val amount: String,
    private val count: Int,
    private val greeting: String,
    private val dialog: Dialog,
    private val dots: List<TextView>,
) : View.OnClickListener {
    override fun onClick(v: View) {
        // Taps are ignored while a payment is in progress or once six digits are entered.
        if (processing.element || buffer.length >= 6) return
        buffer.append(digit)
        display.text = ""
        RedPacketActivity.showMaskDots(ArrayList(dots), buffer)
        if (buffer.length == 6) {
            // The flag is set before launching, so taps arriving before the coroutine finishes or
            // resets are dropped.
            processing.element = true
            val pin = buffer.toString()
            // The reset callback gets the same flag, buffer and views as this listener: a failed
            // payment shows its message and clears the digits for another try.
            val resetDisplay: (String) -> Unit = { message ->
                processing.element = false
                buffer.setLength(0)
                display.text = message
                RedPacketActivity.showMaskDots(ArrayList(dots), buffer)
            }
            activity.setLoading(true)
            activity.lifecycleScope.launch {
                // It runs on the activity's lifecycle scope, so it is cancelled if the activity is
                // destroyed.
                SendRedPacketCoroutine(activity, amount, count, greeting, pin, dialog, resetDisplay).execute()
            }
        }
    }
}
