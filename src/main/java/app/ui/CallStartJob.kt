package app.ui

import android.util.Base64
import android.widget.Toast
import com.cysara.changliao.IncomingCallActivity
import kotlinx.coroutines.CoroutineScope

/**
 * Creates the outgoing call on the server with the local [offer] and this device's public key, then
 * waits for the callee: polling and the candidate flush start once the call has an id.
 */
class CallStartJob(private val activity: IncomingCallActivity, private val offer: String) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = with(activity) {
        // A missing callee id becomes 0 and a missing room id becomes an empty string.
        val calleeId = intent.getLongExtra("callee_id", 0)
        val roomId = intent.getStringExtra("room_id") ?: ""
        val publicKeyB64 = Base64.encodeToString(keyPair.value.public.encoded, Base64.NO_WRAP)
        val result = repository.createCall(calleeId, roomId, getCallType(), offer, publicKeyB64)
        result.onSuccess { start ->
            callId = start.callId
            startPolling()
           showStatus("等待对方接听")
            IncomingCallActivity.startCandidateFlush(this)
        }.onFailure { error ->
           Toast.makeText(this, error.message ?: "发起通话失败", Toast.LENGTH_SHORT).show()
            // If the call cannot be created, the call is ended.
            endCall()
        }
        Unit
    }
}
