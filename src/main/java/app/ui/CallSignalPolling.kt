package app.ui

import com.cysara.changliao.IncomingCallActivity
import kotlin.math.max
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Polls call signals until the activity is released or the coroutine is cancelled.
internal suspend fun IncomingCallActivity.pollCallSignals() {
        if (isReleased || !currentCoroutineContext().isActive) return
        var result = repository.pollSignals(callStartTime, callId)
        while (true) {
            // A failed poll is ignored and retried after the next delay.
            result.onSuccess { response ->
                response.signals.forEach { signal ->
                    callStartTime = max(callStartTime, signal.id)
                    onSignalingMessage(signal.eventName, signal.data)
                }
            }
            // Polls every 2.5 s once the call is connected, otherwise every 1 s.
            delay(if (connectedAt > 0L) 2_500L else 1_000L)
            // Rechecked after the delay because release can happen while suspended.
            if (isReleased || !currentCoroutineContext().isActive) return
            result = repository.pollSignals(callStartTime, callId)
        }
    }
