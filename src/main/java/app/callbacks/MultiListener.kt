/*
 * Routes many unrelated callback interfaces through one class, choosing the behaviour from the
 * integer kind given at construction and casting target to the type that behaviour needs. Each
 * override casts target without checking, so an instance built with the wrong kind and target
 * pairing fails with a ClassCastException on first use. Some branches build further MultiListener
 * or DispatchTask instances with other kinds, which carry the work on. An example is the camera
 * shutdown path, where kind 0 obtains its deinit future through a kind 5 instance that stores the
 * completer in the registry.
 */
package app.callbacks

import android.content.ClipData
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.os.SystemClock
import android.util.Log
import android.view.View
import androidx.media3.common.D0_2
import androidx.media3.common.Q_2
import androidx.media3.common.R0_2
import androidx.media3.common.T_2
import androidx.media3.common.c0_2
import androidx.media3.common.d0_2
import androidx.media3.common.d1_2
import androidx.media3.common.r_2
import androidx.media3.exoplayer.B_2
import app.audio.AudioInput
import app.audio.AudioTask
import app.camera.CameraRegistry
import app.camera.ImageAvailableListener
import app.camera.ImageQueue
import app.captions.CaptionUtil
import app.chat.DispatchingFunction
import app.chat.ExecutorProvider
import app.completion.Completer
import app.completion.Resolver
import app.concurrent.FutureResult
import app.connection.HttpCall
import app.consumers.ValueConsumer
import app.events.EventSource
import app.extractor.SeiReader
import app.futures.AsyncTransform
import app.futures.ImmediateResult
import app.graphics.InsetValues
import app.http.EventListenerDefaults
import app.http.HeadersBuilder
import app.http.HttpClient
import app.input.InputContentImpl
import app.insets.InsetsCallbackHolder
import app.insets.InsetsTracker
import app.logging.LogUtil
import app.media.CueSink
import app.media.MediaUpdate
import app.playback.PlaybackCues
import app.request.HttpRequest
import app.sse.EventSourceListener
import app.subtitles.CueBuffer
import app.subtitles.CueEntry
import app.subtitles.TimedCues
import app.surface.OutputSurface
import app.surface.SettableResult
import app.text.TextInput
import app.threads.IoDispatcher
import app.ui.QrScanCallback
import app.util.Failures
import app.util.IterationFinishedListener
import app.util.ListenerEvent
import app.util.ParsableBytes
import app.util.TimedConsumer
import app.view.ContentBuilder
import app.view.ContentBuilderCompat
import app.view.CueLists
import app.view.InsetsListener
import app.view.ViewHelper
import app.view.WindowInsetsWrapper

/** Shared callback whose behaviour is selected by [kind]; [target] holds the object it acts on. */
class MultiListener(@JvmField val kind: Int, @JvmField val target: Any?) : Resolver, DataCallback,
    ImageAvailableListener, InsetsListener, ListenerEvent, AsyncTransform, ValueConsumer,
    IterationFinishedListener, TimedConsumer {

    /**
     * Kind 9 buffers cues and may also output them; every other kind forwards the TimedCues
     * unchanged to a CueSink target.
     */
    override fun onEvent(obj: Any) {
        val cues = obj as TimedCues
        when (this.kind) {
            9 -> {
                val buffer = this.target as CueBuffer
                // Packs the cue list and its duration into one entry keyed by the start time, so
                // the buffer keeps a record even when nothing is output now.
                val entry = CueEntry(cues.startTimeUs, CueLists.of(cues.cues, cues.durationUs))
                buffer.entries.add(entry)
                val j = buffer.outputStartTimeUs
                // The long constant is a sentinel meaning no output start is set, and in that case
                // every entry is output. Otherwise only entries ending at or after the start are
                // output: with a start of 5_000_000 us, cues ending at 4_000_000 are kept in
                // entries but not output.
                if (j == -9223372036854775807L || cues.endTimeUs >= j) {
                    buffer.output(entry)
                }
            }
            else -> {
                (this.target as CueSink).accept(cues)
            }
        }
    }

    /**
     * Passes the value straight to the DispatchingFunction target and casts its result to
     * FutureResult.
     */
    override fun apply(obj: Any): FutureResult {
        return (this.target as DispatchingFunction).invoke(obj) as FutureResult
    }

    override fun onData(payload: Payload) {
        (this.target as QrScanCallback).deliver(payload)
    }

    /**
     * Kind 2 hands the image to a FrameProcessor; any other kind treats the image as unexpected
     * and discards it.
     */
    override fun onImageReceived(image: ImageQueue) {
        when (this.kind) {
            2 -> {
                val processor = this.target as FrameProcessor
                synchronized(processor.lock) {
                    // Counts the frame as pending under the processor's lock before process runs.
                    processor.pendingCount++
                }
                processor.process(image)
            }
            else -> {
                // The cast only asserts that the target is a CaptureHandler; the handler itself is
                // not used.
                this.target as CaptureHandler
                try {
                    // acquireImage may give null, in which case nothing is done.
                    image.acquireImage()?.let {
                        // The main-thread check runs before the stray image is logged and closed.
                        IoDispatcher.checkMainThread()
                        LogUtil.warn("CaptureNode", "Discarding ImageProxy which was inadvertently acquired: $it")
                        it.close()
                    }
                } catch (unused: IllegalStateException) {
                }
            }
        }
    }

    /**
     * Both branches write into the same SeiReader outputs. Kind 17 uses consume and every other
     * kind uses consumeCcData.
     */
    override fun onTimestamped(timeUs: Long, data: ParsableBytes) {
        when (this.kind) {
            17 -> CaptionUtil.consume(timeUs, data, (this.target as SeiReader).outputs)
            else -> CaptionUtil.consumeCcData(timeUs, data, (this.target as SeiReader).outputs)
        }
    }

    /**
     * Opens a server-sent event stream and returns its EventSource right away; the call then runs
     * asynchronously with the EventSource as its callback.
     */
    fun openEventSource(request: HttpRequest, listener: EventSourceListener): EventSource {
        val client = this.target as HttpClient
        var sseRequest = request
        // Adds an Accept header for event streams only when the request has none, so a caller's
        // own Accept value is kept.
        if (sseRequest.header("Accept") == null) {
            val requestBuilder = sseRequest.newBuilder()
            (requestBuilder.headers as HeadersBuilder).set("Accept", "text/event-stream")
            sseRequest = requestBuilder.build()
        }
        val eventSource = EventSource(sseRequest, listener)
        // Builds a separate client from the target's builder so that changing the event listener
        // factory leaves the target client as it was.
        val clientBuilder = client.newBuilder()
        val none = EventListenerDefaults.NONE
        clientBuilder.eventListenerFactory = MultiListener(3, none)
        val call = HttpClient(clientBuilder).newCall(sseRequest) as HttpCall
        // The call is stored on the EventSource before enqueue, so it is already set when
        // callbacks start.
        eventSource.call = call
        call.enqueue(eventSource)
        return eventSource
    }

    /**
     * Calls u on the d0_2 receiver with the D0_2 target and the flags wrapped in c0_2.
     */
    override fun applyTo(obj: Any, flags: r_2) {
        (obj as d0_2).u(this.target as D0_2, c0_2(flags))
    }

    /**
     * Hands committed input-method content to the TextInput target. It returns false when the
     * permission request fails, and otherwise true only when performReceiveContent returns null.
     */
    fun commitContent(content: ContentCompat, flags: Int, bundle: Bundle?): Boolean {
        val sdkInt = Build.VERSION.SDK_INT
        var obj = bundle
        // Permission is requested only on API 25 and above, and only when bit 1 of flags is set.
        if (sdkInt >= 25 && (flags and 1) != 0) {
            try {
                (content.inner as InputContentImpl).requestPermission()
            } catch (e: Exception) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e)
                return false
            }
            val parcelable = (content.inner as InputContentImpl).unwrap() as Parcelable
            if (obj == null) {
                obj = Bundle()
            } else {
                // The extras are copied before the content info is added, so the caller's Bundle
                // is not changed.
                obj = Bundle(obj)
            }
            obj.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable)
        }
        val impl = content.inner as InputContentImpl
        val clipData = ClipData(impl.getDescription(), ClipData.Item(impl.getContentUri()))
        // API 31 and above uses the ContentCompat builder; older versions fill a
        // ContentBuilderCompat by hand. Both use source 2.
        val builder: ContentBuilder = if (sdkInt >= 31) {
            ContentCompat(clipData, 2)
        } else {
            ContentBuilderCompat().apply {
                clip = clipData
                source = 2
            }
        }
        builder.setLinkUri(impl.getLinkUri())
        builder.setExtras(obj)
        return ViewHelper.performReceiveContent(this.target as TextInput, builder.build()) == null
    }

    /**
     * Every kind calls one method on the d0_2 receiver with the target. Kind 25 passes the W0
     * field of the B_2 target's c instead of the target itself, and kinds not listed go to v with
     * a MediaUpdate.
     */
    override fun invoke(obj: Any) {
        when (this.kind) {
            21 -> (obj as d0_2).j(this.target as Q_2)
            22 -> (obj as d0_2).m(this.target as R0_2)
            23 -> (obj as d0_2).d(this.target as d1_2)
            24 -> (obj as d0_2).r(this.target as PlaybackCues)
            25 -> (obj as d0_2).j((this.target as B_2).c.W0)
            26 -> (obj as d0_2).o(this.target as T_2)
            else -> (obj as d0_2).v(this.target as MediaUpdate)
        }
    }

    /**
     * Combines the insets for type masks 519 and 64, once as visible and once ignoring visibility.
     * The tracker is updated only when either result differs from the stored value.
     */
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsWrapper): WindowInsetsWrapper {
        val tracker = this.target as InsetsTracker
        val impl = insets.impl
        val visible = InsetValues.combine(impl.getInsets(519), impl.getInsets(64))
        val ignoringVisibility = InsetValues.combine(impl.getInsetsIgnoringVisibility(519), impl.getInsetsIgnoringVisibility(64))
        if (!visible.equals(tracker.insets) || !ignoringVisibility.equals(tracker.insetsIgnoringVisibility)) {
            tracker.insets = visible
            tracker.insetsIgnoringVisibility = ignoringVisibility
            val list = tracker.listeners
            for (i in list.size - 1 downTo 0) {
                val callbacks = (list.get(i) as InsetsCallbackHolder).callbacks
                val last = callbacks.size - 1
                if (last >= 0) {
                    throw Failures.atIndex(last, callbacks)
                }
            }
        }
        return insets
    }

    /**
     * Each branch ties the completer to its target's work and returns a label string.
     */
    override fun attachCompleter(completer: Completer): Any {
        when (this.kind) {
            0 -> {
                val launcher = this.target as CoroutineLauncher
                // Stops the worker before the cameras are released.
                launcher.worker.stop()
                val registry = launcher.cameraRepository
                val future: FutureResult
                synchronized(registry.lock) {
                    val cameras = registry.cameras
                    if (!cameras.isEmpty()) {
                        // Reuses a deinit future already in progress; otherwise a kind 5 instance
                        // creates one and records its completer in the registry.
                        val deinitFuture = registry.deinitFuture ?: FutureAdapter.getFuture(MultiListener(5, registry))
                        registry.deinitFuture = deinitFuture
                        // Cameras move to releasingCameras before each release is started, and the
                        // map is cleared, all under the registry lock.
                        registry.releasingCameras.addAll(cameras.values)
                        for (camera in cameras.values) {
                            camera.release().addListener(DispatchTask(8, registry, camera), ExecutorProvider.directExecutor())
                        }
                        cameras.clear()
                        future = deinitFuture
                    } else {
                        // With no cameras left, shutdown waits on any pending deinit, or else on
                        // an already complete result.
                        future = registry.deinitFuture ?: ImmediateResult.EMPTY
                    }
                }
                // The launcher's completer is handled only after the chosen future finishes, on
                // the launcher's executor.
                future.addListener(DispatchTask(1, launcher, completer), launcher.executor)
                return "CameraX shutdownInternal"
            }
            5 -> {
                val registry = this.target as CameraRegistry
                synchronized(registry.lock) {
                    registry.deinitCompleter = completer
                }
                return "CameraRepository-deinit"
            }
            6 -> {
                val handler = this.target as CaptureHandler
                // The fetch runs on the IO executor; the label includes the uptime so separate
                // fetches can be told apart.
                ExecutorProvider.ioExecutor().execute(DispatchTask(13, handler, completer))
                return "$handler [fetch@${SystemClock.uptimeMillis()}]"
            }
            12 -> {
                val settableResult = this.target as SettableResult
                settableResult.completer = completer
                return "SettableFuture hashCode: " + settableResult.hashCode()
            }
            13 -> {
                (this.target as OutputSurface).closeCompleter = completer
                return "SurfaceOutputImpl close future complete"
            }
            else -> {
                val audioInput = this.target as AudioInput
                // Release is posted to the audio input's own executor along with the completer.
                audioInput.executor.execute(AudioTask(2, audioInput, completer))
                return "AudioSource-release"
            }
        }
    }
}
