/*
 * Provides a Runnable that picks one of sixteen small jobs by kind, casting target and argument to
 * the types that job needs. The jobs cover camera use-case state, fan-out of capture results,
 * callback removal, swapping and releasing surfaces, view tagging, completing futures and resuming
 * a continuation. Each instance carries one kind with its two objects, so a single class can be
 * posted for many unrelated callbacks. A kind paired with objects of the wrong type fails with
 * ClassCastException only when run is called.
 */
package app.camera.compat

import android.graphics.SurfaceTexture
import android.hardware.camera2.TotalCaptureResult
import android.media.ImageWriter
import android.util.ArrayMap
import android.util.Log
import android.view.Surface
import android.view.View
import androidx.media3.common.V0_2
import app.async.ResultCompleter
import app.callbacks.CameraIdGroup
import app.callbacks.CameraPresenceSource
import app.callbacks.CameraUnavailableError
import app.callbacks.CaptureProcessor
import app.callbacks.FutureAdapter
import app.camera.access.CameraAccessFailure
import app.camera.access.CameraManagerWrapper
import app.camera.control.CameraController
import app.camera.control.CameraSession
import app.camera.control.ResultListener
import app.camera.control.SessionResultCallback
import app.camera.core.AttachInfo
import app.camera.core.CaptureListener
import app.camera.core.ObservedValue
import app.camera.core.ValueObserver
import app.chat.actions.TaskErrorHandler
import app.chat.ui.CameraViewHolder
import app.chat.ui.MediaAdapter
import app.concurrent.FutureChains
import app.coroutine.SuspendedContinuation
import app.dispatch.MainDispatcher
import app.events.EventProcessor
import app.events.model.PendingEvent
import app.image.ImageWriterHolder
import app.player.PlayerHandle
import app.video.SurfaceTextureHolder
import app.view.ViewTagger
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

class CameraCallbackTask(
    @JvmField val kind: Int,
    @JvmField val target: Any?,
    @JvmField val argument: Any?
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> FailureHandler.handleFailure(target as FailureHandler, argument as Exception)
            1 -> ((target as PlayerHandle).delegate as ColorHelper).listener.dispatch(argument as V0_2)
            2 -> {
                val task = argument as GuardedTask
                val errorHandler = target as TaskErrorHandler
                // An Exception from the task goes to the error handler instead of leaving run,
                // while Errors still propagate.
                try {
                    task.run()
                } catch (e: Exception) {
                    errorHandler.handleError(e)
                }
            }
            3 -> (target as MediaAdapter).bindCameraPreview.invoke((argument as CameraViewHolder).previewView)
            4 -> {
                val holder = target as SurfaceTextureHolder
                // The old texture and surface are saved before the holder is updated and released
                // only after every listener has been handed the new surface.
                val oldSurfaceTexture = holder.surfaceTexture
                val oldSurface = holder.surface
                val newSurfaceTexture = argument as SurfaceTexture
                val newSurface = Surface(newSurfaceTexture)
                holder.surfaceTexture = newSurfaceTexture
                holder.surface = newSurface
                // CopyOnWriteArrayList iterates over a snapshot, so listeners added or removed
                // during this loop do not affect it.
                for (listener in holder.listeners as CopyOnWriteArrayList<androidx.media3.exoplayer.B_2>) {
                    listener.c.u1(newSurface)
                }
                oldSurfaceTexture?.release()
                oldSurface?.release()
            }
            5 -> {
                val tagger = target as ViewTagger
                val timestampTagKey = tagger.timestampTagKey
                val views = argument as Array<View>
                // A key of -1 means that step is skipped. The two keys are handled independently,
                // so views can receive a timestamp, have a tag cleared, both, or neither.
                if (timestampTagKey != -1) {
                    for (view in views) {
                        view.setTag(tagger.timestampTagKey, System.nanoTime())
                    }
                }
                if (tagger.clearTagKey != -1) {
                    for (view in views) {
                        view.setTag(tagger.clearTagKey, null)
                    }
                }
            }
            6 -> {
                val controller = target as CameraController
                // A new sequence id is taken before the future is built, and the future's outcome
                // is passed on to the ResultCompleter.
                val sequenceId = controller.nextSequenceId()
                FutureChains.propagate(
                    FutureAdapter.toFuture(androidx.media3.exoplayer.analytics.j(4, sequenceId, controller)),
                    argument as ResultCompleter
                )
            }
            7 -> {
                val registry = (target as CameraController).captureCallbacks
                val callbacks = registry.callbacks as HashSet<Any?>
                val callback = argument as CaptureListener
                // The callback is removed from both the set and its executor map so that no
                // executor entry is left behind.
                callbacks.remove(callback)
                (registry.callbackExecutors as ArrayMap<Any?, Any?>).remove(callback)
            }
            8 -> {
                val sessionCallback = target as SessionResultCallback
                // Matching listeners are collected and removed after the loop, because removing
                // from the HashSet while iterating over it would throw
                // ConcurrentModificationException. For example, if one of three listeners returns
                // true, two remain.
                val completedListeners = HashSet<ResultListener>()
                val listeners = sessionCallback.resultListeners as HashSet<ResultListener>
                for (listener in listeners) {
                    if (listener.onCaptureResult(argument as TotalCaptureResult)) {
                        completedListeners.add(listener)
                    }
                }
                if (!completedListeners.isEmpty()) {
                    listeners.removeAll(completedListeners)
                }
            }
            9 -> {
                val value = argument as ObservedValue
                (target as ValueObserver).onValue(value)
            }
            10 -> {
                (target as Surface).release()
                (argument as SurfaceTexture).release()
            }
            11 -> {
                val camera = target as CameraSession
                val useCaseId = argument as String
                camera.debugLog("Use case " + useCaseId + " INACTIVE", null)
                val attachInfos = camera.attachState.attachInfos as LinkedHashMap<String, AttachInfo>
                // The use case is marked inactive and removed only if it is also detached, so an
                // attached but inactive use case stays in the map. refreshSession runs even when
                // the id is unknown.
                if (attachInfos.containsKey(useCaseId)) {
                    val attachInfo = attachInfos[useCaseId]!!
                    attachInfo.active = false
                    if (!attachInfo.attached) {
                        attachInfos.remove(useCaseId)
                    }
                }
                camera.refreshSession()
            }
            12 -> {
                val presenceSource = target as CameraPresenceSource
                val completer = argument as ResultCompleter
                try {
                    val cameraIds = (presenceSource.cameraManager as CameraManagerWrapper).cameraIdList()
                    // Each id becomes its own single-id group, so ids "0" and "1" give two groups.
                    val cameraGroups = ArrayList<CameraIdGroup>(cameraIds.size)
                    for (cameraId in cameraIds) {
                        cameraGroups.add(CameraIdGroup(mutableListOf(cameraId), null))
                    }
                    Log.d("Camera2PresenceSrc", "[FetchData] Refreshed camera list: " + cameraGroups.joinToString())
                    // The result is published before the completer is resolved. On failure, a null
                    // list and the error are published, and the completer fails with that same
                    // error. Only CameraAccessFailure is caught.
                    presenceSource.publish(cameraGroups, null)
                    completer.complete(cameraGroups)
                } catch (e: CameraAccessFailure) {
                    Log.e("Camera2PresenceSrc", "[FetchData] Failed to get camera list for refresh.", e)
                    val error = CameraUnavailableError(e)
                    presenceSource.publish(null, error)
                    completer.fail(error)
                }
            }
            13 -> {
                (target as CaptureProcessor).stop()
                val holder = argument as ImageWriterHolder
                (holder.active as AtomicBoolean).set(false)
                val imageWriter = holder.imageWriter as ImageWriter?
                imageWriter?.close()
            }
            14 -> {
                // Resumes the continuation with Unit on the given dispatcher.
                val unit = Unit
                (target as SuspendedContinuation).resumeDirectly(argument as MainDispatcher, unit)
            }
            else -> (target as EventProcessor).process(argument as PendingEvent)
        }
    }
}
