/*
 * Holds one untyped delegate and one boolean flag and implements several unrelated callback
 * interfaces; the constructor used decides what the delegate is and what the flag means. The
 * delegate can be a SparseBooleanArray for building a FlagSet, a synchronized list of request
 * futures, a zoom ratio Range, a quirk table, or a playback object. Through the generic
 * constructor it can also be a ToolbarBar, a BottomSheetBehavior or a DirectionAlgorithm. Most
 * methods cast the delegate to the type they expect, so a method called on an instance built for
 * another purpose fails with ClassCastException. Depending on the method, the flag acts as a
 * sealed marker, a re-entrancy guard or an on/off switch.
 */
package app.media

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.os.Build
import android.util.Log
import android.util.Range
import android.util.SparseBooleanArray
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.ActionMenuView
import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk
import androidx.camera.core.internal.compat.quirk.LowMemoryQuirk
import androidx.media3.common.FlagSet
import async.PendingFuture
import bidi.DirectionAlgorithm
import bidi.DirectionHeuristics
import camera2.CameraControls
import camera2.CompositeCaptureCallback
import camera2.IndexedResultListener
import camera2.RequestListener
import camera2.ZoomStrategy
import checks.Guards
import com.google.android.material.bottomsheet.BottomSheetBehavior
import common.ExecutorProvider
import compat.CharacteristicsCompat
import core.IndexedAdapter
import core.OptionsBuilder
import funcs.IndexedFunction
import future.CompleterFuture
import futures.FutureOps
import futures.ImmediateFuture
import impl.OptionLevel
import insets.InsetsSnapshot
import app.chat2.DispatchTask
import menu.MenuCallback
import menu.MenuModel
import playback.EventSink
import playback.PlaybackCallback
import playback.PlaybackListener
import playback.SourceInfo
import quirkdb.DeviceQuirkTable
import quirks.QuirkSet
import state.StateHolder
import support.SerialExecutor
import timing.TimeSource
import toolbar.ToolbarBar
import viewutils.InitialPadding
import viewutils.InsetsListener
import java.util.Arrays
import java.util.Collections
import java.util.LinkedList
import java.util.Objects
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicInteger

// Shared holder: what delegate and began mean depends on the constructor used.
class CameraHelper : InsetsListener, MenuCallback, PlaybackListener, PlaybackCallback, ZoomStrategy {
    /**
     * Never reassigned after construction; its runtime type decides which methods can run without
     * a failed cast.
     */
    @JvmField
    val delegate: Any?

    @JvmField
    var began: Boolean = false

    constructor(delegate: Any?) {
        this.delegate = delegate
    }

    constructor(delegate: Any?, began: Boolean) {
        this.delegate = delegate
        this.began = began
    }

    /**
     * Builder form: flags are appended with add and sealed by build.
     */
    constructor() {
        delegate = SparseBooleanArray()
    }

    /**
     * Zoom form: the delegate is the camera's zoom ratio range, read by getMinZoom and getMaxZoom.
     * The flag becomes true only on API 34 or later, and only when the settings-override list
     * contains mode 1; applyOptions then requests that override.
     */
    constructor(characteristics: CharacteristicsCompat) {
        var supported = false
        began = false
        delegate = characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE) as Range<*>?
        if (Build.VERSION.SDK_INT >= 34) {
            val holder = characteristics.impl
            val key = CameraCharacteristics.CONTROL_AVAILABLE_SETTINGS_OVERRIDES
            val overrides = (holder.characteristics as CameraCharacteristics).get(key)
            if (overrides != null) {
                for (mode in overrides) {
                    if (mode == 1) {
                        supported = true
                        break
                    }
                }
            }
        }
        began = supported
    }

    constructor(began: Boolean, value: String?) {
        this.began = began
        delegate = value
    }

    /**
     * Quirk form: the delegate is the device quirk table, and the flag records whether that table
     * contains IncorrectJpegMetadataQuirk.
     */
    constructor(executor: Executor, characteristics: CameraCharacteristics) {
        val quirks = DeviceQuirkTable.quirks
        if (DeviceQuirkTable.quirks.get(LowMemoryQuirk::class.java) != null) {
            SerialExecutor(executor)
        }
        delegate = quirks
        began = (delegate as QuirkSet).contains(IncorrectJpegMetadataQuirk::class.java)
    }

    /**
     * Request-monitor form: the synchronized list collects one completion future per wrapped
     * capture callback, and the flag decides whether wrapCaptureCallback tracks anything at all.
     */
    constructor(began: Boolean) {
        delegate = Collections.synchronizedList(ArrayList<Any?>())
        this.began = began
    }

    constructor(control: CameraControls) {
        began = false
        delegate = StateHolder(2)
    }

    /**
     * The result listener is registered with the camera control only when hasExtendedAeMode
     * reports support; the flag keeps its default of false.
     */
    constructor(control: CameraControls, characteristics: CharacteristicsCompat) {
        AtomicInteger(-1)
        delegate = Any()
        val supported = hasExtendedAeMode(characteristics)
        androidx.lifecycle.D_2(-1)
        val listener = IndexedResultListener(0, this)
        if (supported) {
            control.addCaptureResultListener(listener)
        }
    }

    /**
     * Goes through the single-argument constructor, so a null algorithm is accepted; isRtl then
     * returns the flag directly.
     */
    constructor(algorithm: DirectionAlgorithm?, began: Boolean) : this(algorithm as Any?) {
        this.began = began
    }

    /**
     * Playback form: the flag starts false, so the forwarding callbacks below do nothing until the
     * public flag is set to true.
     */
    constructor(info: androidx.media3.common.v_2, source: SourceInfo, sink: EventSink, time: TimeSource) {
        delegate = com.google.android.material.datepicker.c_2(info, source, sink, time)
    }

    /**
     * The flag serves as a re-entrancy guard here: a nested close that arrives while menus are
     * being dismissed returns at once. The flag is cleared at the end so that the next close runs
     * normally. The window callback hears of the panel closing only after the overflow menu and
     * its popup have been hidden.
     */
    override fun onCloseMenu(menu: MenuModel, allMenusAreClosing: Boolean) {
        if (began) {
            return
        }
        began = true
        val bar = delegate as ToolbarBar
        val menuView: ActionMenuView? = bar.decor.a.c
        if (menuView != null) {
            val presenter = menuView.A0
            if (presenter != null) {
                presenter.hideOverflowMenu()
                val overflow = presenter.overflowPopup
                if (overflow != null && overflow.isShowing()) {
                    overflow.popup.dismiss()
                }
            }
        }
        bar.windowCallback.onPanelClosed(108, menu)
        began = false
    }

    /**
     * Fails the checkState guard once build has run, because the flag marks the set as sealed.
     * Adding the same flag twice just leaves it true.
     */
    fun add(flag: Int) {
        Guards.checkState(!began)
        (delegate as SparseBooleanArray).append(flag, true)
    }

    /**
     * A second call fails the guard, so each builder yields at most one FlagSet.
     */
    fun build(): FlagSet {
        Guards.checkState(!began)
        began = true
        return FlagSet(delegate as SparseBooleanArray)
    }

    /**
     * Applies the system-bar insets to padding and margins while keeping the initial padding.
     * Start and end padding are mapped to left and right by layout direction, and layoutDirection
     * 1 counts as right-to-left. Example: in RTL with systemBars.left 24 and initialPadding.end
     * 16, paddingLeft becomes 40.
     */
    override fun onApplyInsets(view: View, insets: InsetsSnapshot, initialPadding: InitialPadding): InsetsSnapshot {
        val impl = insets.impl
        val systemBars = impl.getInsets(519)
        val gestures = impl.getInsets(32)
        val behavior = delegate as BottomSheetBehavior<*>
        behavior.x = systemBars.top
        val rtl = view.layoutDirection == 1
        var paddingBottom = view.paddingBottom
        var paddingLeft = view.paddingLeft
        var paddingRight = view.paddingRight
        if (behavior.p) {
            behavior.w = insets.getSystemWindowInsetBottom()
            paddingBottom = behavior.w + initialPadding.bottom
        }
        val left = systemBars.left
        if (behavior.q) {
            paddingLeft = (if (rtl) initialPadding.end else initialPadding.start) + left
        }
        val right = systemBars.right
        if (behavior.r) {
            paddingRight = (if (rtl) initialPadding.start else initialPadding.end) + right
        }
        // The layout params are reassigned only when a margin actually changed, which avoids an
        // extra layout request.
        val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
        var marginsChanged = false
        if (behavior.t && layoutParams.leftMargin != left) {
            layoutParams.leftMargin = left
            marginsChanged = true
        }
        if (behavior.u && layoutParams.rightMargin != right) {
            layoutParams.rightMargin = right
            marginsChanged = true
        }
        if (behavior.v && layoutParams.topMargin != systemBars.top) {
            layoutParams.topMargin = systemBars.top
            marginsChanged = true
        }
        if (marginsChanged) {
            view.layoutParams = layoutParams
        }
        // Top padding is kept as it is; only left, right and bottom padding follow the insets.
        view.setPadding(paddingLeft, view.paddingTop, paddingRight, paddingBottom)
        // Here the flag selects whether the bottom of the gesture insets is stored in the
        // behavior.
        val handleGestures = began
        if (handleGestures) {
            behavior.n = gestures.bottom
        }
        // behavior.L() runs only when bottom padding or gesture handling touched the behavior. The
        // same insets object is returned either way.
        if (!behavior.p && !handleGestures) {
            return insets
        }
        behavior.L()
        return insets
    }

    override fun onCaptureCompleted(result: TotalCaptureResult) {}

    /**
     * This and the other playback callbacks forward to the delegate only while the flag is true;
     * the synchronized ones lock on this instance.
     */
    @Synchronized
    override fun onPositionChanged(event: androidx.media3.common.w_2, elapsedMs: Long) {
        if (began) {
            (delegate as com.google.android.material.datepicker.c_2).f(event, elapsedMs)
        }
    }

    @Synchronized
    override fun onStopped() {
        if (began) {
            (delegate as com.google.android.material.datepicker.c_2).h()
        }
    }

    /**
     * When the flag is false, the callback is returned unchanged. Otherwise the RequestListener's
     * completion future is appended to the shared list before the composite is built, so
     * allRequestsFuture and cancelAll can see it. A DispatchTask runs on a direct executor when
     * that future finishes.
     */
    fun wrapCaptureCallback(callback: CameraCaptureSession.CaptureCallback): CameraCaptureSession.CaptureCallback {
        if (began) {
            val requestListener = RequestListener(3)
            @Suppress("UNCHECKED_CAST")
            val requests = delegate as MutableList<Any?>
            val completion = requestListener.completion as CompleterFuture
            requests.add(completion)
            Log.d("RequestMonitor", "RequestListener $requestListener monitoring $this")
            val requestMonitorCompleter = DispatchTask(this, requestListener, completion, 11)
            val executor = ExecutorProvider.direct()
            completion.inner.addListener(requestMonitorCompleter, executor)
            val callbacks = Arrays.asList<CameraCaptureSession.CaptureCallback>(requestListener, callback)
            return CompositeCaptureCallback(callbacks)
        }
        return callback
    }

    fun isActive() = began

    /**
     * The zoom ratio is always set to 1.0. The settings-override option is added only on API 34 or
     * later, and only when the flag was set by the zoom constructor.
     */
    override fun applyOptions(options: OptionsBuilder) {
        val key = CaptureRequest.CONTROL_ZOOM_RATIO
        val ratio = 1.0f
        val priority = OptionLevel.REQUIRED
        options.setOption(key, ratio)
        if (began) {
            if (Build.VERSION.SDK_INT >= 34) {
                options.setOption(CaptureRequest.CONTROL_SETTINGS_OVERRIDE, 1)
            }
        }
    }

    @Synchronized
    override fun release() {
        if (began) {
            (delegate as com.google.android.material.datepicker.c_2).l()
        }
    }

    override fun onChanged(obj: androidx.media3.common.w_2) {
        if (began) {
            (delegate as com.google.android.material.datepicker.c_2).m(obj)
        }
    }

    /**
     * An empty list returns ImmediateFuture.EMPTY at once. Otherwise a copy of the list is
     * combined, so futures added later are not awaited. The combined result is transformed on a
     * direct executor and then wrapped by FutureOps.nonCancelling.
     */
    fun allRequestsFuture(): PendingFuture {
        val requests = delegate as List<*>
        if (requests.isEmpty()) {
            return ImmediateFuture.EMPTY
        }
        val combined = FutureOps.allOf(ArrayList(requests))
        val function = IndexedFunction(6)
        val executor = ExecutorProvider.direct()
        return FutureOps.nonCancelling(FutureOps.transform(combined, IndexedAdapter(20, function), executor))
    }

    /**
     * Unboxes the range's upper bound; the cast throws if the delegate is null or is not a Range
     * of Float.
     */
    override fun getMaxZoom(): Float = (delegate as Range<*>).upper as Float

    /**
     * Null text, a negative count, or a count longer than the text throws
     * IllegalArgumentException. The scan covers only the first count characters and stops at the
     * first strongly directional one. L, LRE and LRO give false; R, AL, RLE and RLO give true. If
     * nothing decides, or the algorithm is null, the result is the flag. Example: for "1a" with
     * count 2, the digit leaves the state undecided and 'a' sets it to 1, so the result is false.
     */
    fun isRtl(text: CharSequence?, count: Int): Boolean {
        if (text == null || count < 0 || text.length - count < 0) {
            throw IllegalArgumentException()
        }
        if (delegate as DirectionAlgorithm? == null) {
            return isActive()
        }
        // 0 = right-to-left, 1 = left-to-right, 2 = not decided yet
        var state = 2
        var index = 0
        while (index < count && state == 2) {
            val directionality = Character.getDirectionality(text[index])
            val fallback = DirectionHeuristics.defaultHeuristic
            state = when (directionality.toInt()) {
                0 -> 1
                1, 2 -> 0
                14, 15 -> 1
                16, 17 -> 0
                else -> 2
            }
            index++
        }
        if (state != 0) {
            if (state != 1) {
                return isActive()
            }
            return false
        }
        return true
    }

    /**
     * Notifies the window callback and always reports the submenu as handled.
     */
    override fun onOpenSubMenu(menu: MenuModel): Boolean {
        (delegate as ToolbarBar).windowCallback.onMenuOpened(108, menu)
        return true
    }

    /**
     * Cancels a copy of the list with interruption allowed; the entries stay in the shared list
     * afterwards.
     */
    fun cancelAll() {
        val list = LinkedList(delegate as List<*>)
        while (!list.isEmpty()) {
            val future = list.poll() as PendingFuture?
            Objects.requireNonNull(future)
            (future as PendingFuture).cancel(true)
        }
    }

    /**
     * Unboxes the lower bound, with the same cast rules as getMaxZoom.
     */
    override fun getMinZoom(): Float = (delegate as Range<*>).lower as Float

    override fun onReset() {}

    override fun onPause() {
        if (began) {
            (delegate as com.google.android.material.datepicker.c_2).v()
        }
    }

    companion object {
        /**
         * Returns true only above API 34 when CONTROL_AE_AVAILABLE_MODES contains mode 6. It
         * returns false on API 34 and below, and when the key is absent.
         */
        @JvmStatic
        fun hasExtendedAeMode(characteristics: CharacteristicsCompat): Boolean {
            if (Build.VERSION.SDK_INT <= 34) {
                return false
            }
            val modes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES) as IntArray?
            if (modes != null) {
                for (mode in modes) {
                    if (mode == 6) {
                        return true
                    }
                }
            }
            return false
        }
    }
}
