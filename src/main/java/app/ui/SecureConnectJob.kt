/*
 * Sends this device's public key, encoded as Base64 without line wraps, to the repository's key
 * exchange for the current call id and the given token. On success it shows a status message and
 * starts flushing candidates. On failure it shows the error in a toast and reports
 * "connect_failed" to the activity. SecureConnectJob lets the same step be passed where a suspend
 * block receiving a CoroutineScope is expected.
 */
package app.ui

import android.util.Base64
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.cysara.changliao.IncomingCallActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun IncomingCallActivity.connectSecurely(targetToken: String) {
    lifecycleScope.launch {
        // Reading keyPair.value here means the key pair must be available before the exchange
        // starts.
        val publicKeyB64 = Base64.encodeToString(keyPair.value.public.encoded, Base64.NO_WRAP)
        val result = repository.exchangeKeys(callId, targetToken, publicKeyB64)
        result.onSuccess {         showStatus("正在建立安全连接…")

            IncomingCallActivity.startCandidateFlush(this@connectSecurely)
        }.onFailure { Toast.makeText(this@connectSecurely, it.message, Toast.LENGTH_SHORT).show();        reportFailure("connect_failed")
        }
    }
}

/** The key exchange in launch-block form: answers the call with the given SDP. */
class SecureConnectJob(private val activity: IncomingCallActivity, private val answerSdp: String) : suspend (CoroutineScope) -> Unit {
    /**
     * Ignores the given scope and starts a separate coroutine in the activity's lifecycle scope,
     * so invoke returns before the exchange finishes.
     */
    override suspend fun invoke(scope: CoroutineScope) = activity.connectSecurely(answerSdp)
}
