package app.ui

import android.util.Base64
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.cysara.changliao.IncomingCallActivity
import kotlinx.coroutines.launch

fun IncomingCallActivity.startCall(callType: String) {
    lifecycleScope.launch {
        // A missing callee id becomes 0 and a missing room id becomes an empty string.
        val calleeId = intent.getLongExtra("callee_id", 0)
        val roomId = intent.getStringExtra("room_id") ?: ""
        val publicKeyB64 = Base64.encodeToString(keyPair.value.public.encoded, Base64.NO_WRAP)
        val result = repository.createCall(calleeId, roomId, getCallType(), callType, publicKeyB64)
        result.onSuccess { start ->
            callId = start.callId
            startPolling()
           showToast("等待对方接听")
            startMessageSync()
        }.onFailure { error ->
           Toast.makeText(this@startCall, error.message ?: "发起通话失败", Toast.LENGTH_SHORT).show()
            // If the call cannot be created, the call is ended.
            endCall()
        }
    }
}
