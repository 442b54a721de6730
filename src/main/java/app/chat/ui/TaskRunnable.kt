/*
 * Runs one of many unrelated small jobs, chosen by an integer kind. Each kind casts target to the
 * type it expects, so a mismatched target throws ClassCastException when run. The jobs cover
 * refreshing fragments, releasing a render view's surface, ticking a recording panel, updating
 * text-field icons, camera state and request handling, recreating an activity on different API
 * levels, and completing a pending result. Any kind outside 0 to 12 is treated as a
 * CompletionHolder.
 */
package app.chat.ui

import android.app.Activity
import android.hardware.camera2.CameraDevice
import android.os.Build
import app.camera.CameraStateTask
import app.camera.CaptureSession
import app.camera.PendingRequestQueue
import app.cameracompat.AvailabilityCallbackWrapper
import app.chat.actions.CompletionHolder
import app.compat.ActivityRecreator
import app.compat.RecreateLifecycleCallbacks
import app.dispatch.DispatchTask
import app.format.TimeFormatter
import app.futures.ResultCompleter
import app.handlers.CallbackTask
import app.insets.ToolbarInsets
import app.recorder.RecordPanelCallback
import app.textfield.ClearIconDelegate
import app.textfield.DropdownIconDelegate
import app.video.SurfaceRenderView
import com.google.android.material.textfield.TextInputLayout
import com.tougee.recorderview.SlidePanelView
import java.lang.reflect.Method
import java.util.LinkedHashSet

/** 任务执行：按 kind 分发，各分支逻辑内联。 */
internal class TaskRunnable(private val kind: Int, private val target: Any) : java.lang.Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                (target as AccountFragment).refreshData()
            }

            1 -> {
                (target as ConversationListFragment).reload(false)
            }

            // Each listener is called with null only while a surface exists, and this happens
            // before anything is released.
            2 -> {
                val view = target as SurfaceRenderView
                val surface = view.surface
                if (surface != null) {
                    for (listener in view.listeners) {
                        listener.c.u1(null)
                    }
                }
                // The texture is released even when there is no surface. Both fields are nulled,
                // so a second run finds nothing to notify or release.
                val surfaceTexture = view.surfaceTexture
                surfaceTexture?.release()
                surface?.release()
                view.surfaceTexture = null
                view.surface = null
            }

            3 -> {
                val panel: SlidePanelView = target as SlidePanelView
                // With timeoutSeconds 60, the run at w = 60 takes the callback branch instead of
                // incrementing.
                if (panel.w >= panel.timeoutSeconds) {
                    // 录制时长达到上限，自动停止
                    val callback = panel.callback
                    if (callback != null) {
                        // A non-null callback of another type throws here.
                        val panelCallback = callback as RecordPanelCallback
                        panelCallback.recordView.e(false)
                    }
                } else {
                    // The counter is shown as w * 1000 milliseconds, so 5 is formatted from 5000
                    // ms. SlidePanelView.a(panel) is then scheduled one second later.
                    panel.w++
                    panel.binding.d.setText(TimeFormatter.formatDuration(panel.w * 1000L))
                    panel.postDelayed(SlidePanelView.a(panel), 1000L)
                }
            }

            4 -> {
                (target as ClearIconDelegate).animateIcon(true)
            }

            // The popup state is read from the auto-complete view and copied into both the icon's
            // checked state and the delegate's field.
            5 -> {
                val delegate = target as DropdownIconDelegate
                val popupShowing: Boolean = delegate.autoCompleteView.isPopupShowing
                delegate.setIconChecked(popupShowing)
                delegate.popupShowing = popupShowing
            }

            6 -> {
                (target as TextInputLayout).y.requestLayout()
            }

            7 -> {
                (target as CameraDevice).close()
            }

            8 -> {
                val task = target as CameraStateTask
                val owner = task.owner
                // A cancelled task does nothing. Otherwise checkState is told whether the camera
                // state is 7 or 8, and then shouldClose picks between finishing the close and
                // reopening.
                if (!task.cancelled) {
                    ToolbarInsets.checkState(null, owner.camera.state == 8 || owner.camera.state == 7)
                    if (owner.shouldClose()) {
                        owner.camera.finishClose(true)
                    } else {
                        owner.camera.reopen(true)
                    }
                }
            }

            9 -> {
                val queue = target as PendingRequestQueue
                // Dispatch and clear both happen under the queue lock. The finally block clears
                // the list even if dispatch throws, so the same requests are not dispatched again
                // on the next run.
                synchronized(queue.lock) {
                    if (!queue.pending.isEmpty()) {
                        try {
                            queue.dispatch(queue.pending)
                        } finally {
                            queue.pending.clear()
                        }
                    }
                }
            }

            10 -> {
                // The set is cast without a check; each session is passed to its own
                // onSessionClosed in insertion order.
                for (session in target as LinkedHashSet<CaptureSession>) {
                    session.onSessionClosed(session)
                }
            }

            11 -> {
                (target as AvailabilityCallbackWrapper).callback.onCameraAccessPrioritiesChanged()
            }

            12 -> {
                val activity: Activity = target as Activity
                // A finishing activity is left alone.
                if (!activity.isFinishing) {
                    val sdkInt: Int = Build.VERSION.SDK_INT
                    if (sdkInt >= 28) {
                        activity.recreate()
                    } else {
                        val isApi26Or27: Boolean = sdkInt == 26 || sdkInt == 27
                        val method: Method? = ActivityRecreator.relaunchMethod
                        // Below API 28, the reflective path needs a stop method, and on API 26 or
                        // 27 it also needs the relaunch method; otherwise control falls through to
                        // the plain recreate.
                        if ((!isApi26Or27 || method != null) &&
                            (ActivityRecreator.stopMethod != null || ActivityRecreator.legacyStopMethod != null)
                        ) {
                            try {
                                // The main thread field is read only when the token is non-null.
                                // If either value is null, the try block ends without returning
                                // and the fallback recreate runs.
                                val token: Any? = ActivityRecreator.tokenField.get(activity)
                                val activityThread: Any? =
                                    if (token != null) ActivityRecreator.mainThreadField.get(activity) else null
                                if (token != null && activityThread != null) {
                                    val application = activity.application
                                    // The callbacks are registered before the relaunch.
                                    // DispatchTask kind 6 is posted with the token before the
                                    // call, and CallbackTask kind 5 is posted in finally, so it is
                                    // queued whether or not the relaunch throws.
                                    val callbacks = RecreateLifecycleCallbacks(activity)
                                    application.registerActivityLifecycleCallbacks(callbacks)
                                    val handler = ActivityRecreator.mainHandler
                                    handler.post(DispatchTask(6, callbacks, token))
                                    try {
                                        if (isApi26Or27) {
                                            // The non-null assertion holds because the earlier
                                            // condition requires the method on API 26 and 27. The
                                            // activity thread is the receiver, and the token is
                                            // followed by fixed arguments.
                                            method!!.invoke(
                                                activityThread,
                                                token,
                                                null,
                                                null,
                                                0,
                                                false,
                                                null,
                                                null,
                                                false,
                                                false
                                            )
                                        } else {
                                            activity.recreate()
                                        }
                                    } finally {
                                        handler.post(CallbackTask(5, application, callbacks))
                                    }
                                    // Returning skips the fallback, so the activity is recreated
                                    // only once.
                                    return
                                }
                            } catch (e: Throwable) {
                                // 反射失败时退回到普通的 recreate
                            }
                        }
                        // Reached when reflection is unavailable, throws, or yields a null token
                        // or thread.
                        activity.recreate()
                    }
                }
            }

            else -> {
                // The completer is completed with null and then cleared, so a repeated run does
                // nothing.
                val holder = target as CompletionHolder
                val completer = holder.pendingCompleter as ResultCompleter?
                if (completer != null) {
                    completer.complete(null)
                    holder.pendingCompleter = null
                }
            }
        }
    }
}
