/*
 * A Runnable carries a target, an int argument, a payload and a kind, and the kind selects the
 * work that run performs. Each branch casts the target and the payload to the types its kind
 * expects, then forwards arg as an index, request code, flag or error value. The kinds cover media
 * and DRM forwarding, activity-result delivery, listener broadcast, indexed dispatch and camera
 * callbacks. The secondary constructor only swaps the order of arg and payload.
 */
package androidx.media3.exoplayer

import activity.HostResultRegistry
import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.util.Pair
import androidx.media3.exoplayer.analytics.y_2
import androidx.media3.exoplayer.source.F_2
import callback.IndexedCallback
import camera.CaptureCallbackHolder
import camera.StateCallbackHolder
import contract.ImmediateResult
import model.DispatchItem
import owner.CallbackOwner
import pipeline.DispatchState
import pipeline.IndexedDispatcher
import result.ResultRegistry
import util.ListenerEntry
import util.ListenerEvent
import java.io.Serializable
import java.util.concurrent.CopyOnWriteArraySet

/** Runnable whose work is selected by [kind]. */
class DispatchRunnable(
  val target: Any?,
  val arg: Int,
  val payload: Any?,
  val kind: Int
) : Runnable {
  /**
   * A target or payload that does not match the kind throws ClassCastException on whatever thread
   * runs this.
   */
  override fun run() {
    when (kind) {
      0 -> {
        @Suppress("UNCHECKED_CAST")
        val pair = payload as Pair<Int, F_2>
        ((target as i0_2).v.i as y_2).J(
          pair.first,
          pair.second,
          arg
        )
      }
      1 -> {
        val h = target as androidx.media3.exoplayer.drm.n_2
        val other = h.b
        (payload as androidx.media3.exoplayer.drm.o_2).J(h.a, other, arg)
      }
      // Here arg is a request code, and an unknown code is ignored. When no callback is
      // registered, the value is moved from pendingResults into parsedResults. When a callback
      // exists, the value is delivered only if the key was still in launchedKeys, and removing the
      // key means a second delivery for the same launch is skipped.
      2 -> {
        val result = payload as ImmediateResult
        val registry: ResultRegistry = target as HostResultRegistry
        val key = registry.keysByRequestCode[arg]
        if (key != null) {
          val entry = registry.callbacksByKey[key]
          val callback = entry?.callback
          val value = result.value
          if (callback == null) {
            registry.pendingResults.remove(key)
            registry.parsedResults.put(key, value)
          } else if (registry.launchedKeys.remove(key)) {
            callback.onResult(value)
          }
        }
      }
      // The request arg is completed as RESULT_CANCELED, with the send exception attached to the
      // intent as an extra.
      3 -> {
        (target as HostResultRegistry).dispatchResult(
          arg,
          Activity.RESULT_CANCELED,
          Intent()
            .setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
            .putExtra( /* name= */"androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", payload as IntentSender.SendIntentException?)
        )
      }
      4 ->
        ((target as CallbackOwner).callbackWrapper as IndexedCallback).notifyListener(
          arg,
          payload as Serializable?
        )
      // A copy-on-write set lets a listener add or remove entries while the loop runs without
      // breaking the iteration. Released entries are skipped. Every other entry has arg added to
      // its flags and is marked pending before the event is invoked on its listener.
      5 -> {
        @Suppress("UNCHECKED_CAST")
        val holders = target as CopyOnWriteArraySet<ListenerEntry>
        for (listenerHolder in holders) {
          if (!listenerHolder.released) {
            // -1 leaves the flags untouched.
            if (arg != -1) {
              listenerHolder.flags.add(arg)
            }
            listenerHolder.pendingEvent = true
            (payload as ListenerEvent).invoke(listenerHolder.listener)
          }
        }
      }
      6 -> {
        payload as DispatchItem?
        (target as IndexedDispatcher).dispatchItem(arg, payload)
      }
      7 -> {
        payload as DispatchState?
        (target as IndexedDispatcher).dispatchState(arg, payload)
      }
      // Kind 8 reports an aborted capture sequence with arg as its id, and any other unlisted kind
      // reports a camera device error with arg as the error code.
      8 ->
        ((target as CaptureCallbackHolder).callback as CameraCaptureSession.CaptureCallback)
          .onCaptureSequenceAborted(payload as CameraCaptureSession, arg)
      else -> ((target as StateCallbackHolder).callback as CameraDevice.StateCallback)
        .onError(payload as CameraDevice, arg)
    }
  }

  constructor(target: Any?, payload: Any?, arg: Int, kind: Int) : this(target, arg, payload, kind)
}
