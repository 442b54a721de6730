/*
 * Provides one class that implements several unrelated callback interfaces and chooses behavior
 * from kind. Kind 14 turns both view-animation callbacks into no-ops, and kind 18 makes the three
 * track-output methods throw UnsupportedOperationException. The secondary constructors fix the
 * kind at 28, 24 or 10, depending on which arguments are passed. Most other overrides do nothing
 * or return a constant, and createLinePath is a standalone helper.
 */
package app.camera.compat

import android.content.Context
import android.graphics.Path
import android.hardware.camera2.CameraCharacteristics
import android.view.View
import androidx.camera.camera2.internal.compat.quirk.UseTorchAsFlashQuirk
import app.animation.ViewAnimationListener
import app.camera.access.CharacteristicsWrapper
import app.camera.control.CameraController
import app.checks.AvailabilityChecker
import app.compat.CompatHandler
import app.extract.DiscardingTrackSink
import app.extract.SeekIndex
import app.extract.SeekIndexHost
import app.extract.TrackOutputHost
import app.extract.TrackSink
import app.menu.MenuModel
import app.menu.UrlUtils
import app.quirks.QuirkSet
import app.storage.OpenCallback
import app.support.PipelineExecutor
import app.support.PipelineScheduler

class CameraCompatHelper(@JvmField val kind: Int) : TimeMapping, CompatCallback, UrlUtils, ViewAnimationListener, TrackOutputHost, SeekIndexHost, CompatHandler {

    constructor(quirks: QuirkSet) : this(28) {
        quirks.has(UseTorchAsFlashQuirk::class.java)
    }

    constructor(
        controller: CameraController,
        characteristics: CharacteristicsWrapper,
        quirks: QuirkSet,
        executor: PipelineExecutor,
        scheduler: PipelineScheduler
    ) : this(24) {
        // The hardware level is read but its value is not used.
        val hardwareLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL) as Int?
        hardwareLevel?.toInt()
        CameraCompatHelper(quirks)
        AvailabilityChecker.check(androidx.media3.exoplayer.source.Y_2(16, characteristics))
    }

    constructor(context: Context, name: String?, callback: OpenCallback) : this(10)

    private fun noOp() {
    }

    private fun ignoreSeekIndex(seekIndex: SeekIndex) {
    }

    override fun onMenuClosed(menu: MenuModel, allMenusClosing: Boolean) {
    }

    override fun onViewAnimationCanceled(view: View) {
    }

    /**
     * Visibility 4 is View.INVISIBLE, so the view is hidden but still takes up layout space.
     * Turning off the drawing cache reverses what onViewAnimationStarted enabled.
     */
    override fun onViewHidden(view: View) {
        when (kind) {
            14 -> return
            else -> {
                view.setVisibility(4)
                view.setAlpha(0.0f)
                view.setDrawingCacheEnabled(false)
            }
        }
    }

    override fun onViewAnimationStarted(view: View) {
        when (kind) {
            14 -> return
            else -> view.setDrawingCacheEnabled(true)
        }
    }

    /**
     * Identity mapping, so an input of 5000 returns 5000.
     */
    override fun passThroughTime(l: Long): Long {
        return l
    }

    /**
     * Only kind 18 throws; every other kind returns without doing anything.
     */
    override fun endTracks() {
        when (kind) {
            18 -> throw UnsupportedOperationException()
            else -> return
        }
    }

    fun selectIndex(i: Int): Int {
        // 7 maps to 6, and every other value maps to 3, so 0 gives 3.
        return if (i == 7) 6 else 3
    }

    override fun onSubMenuOpened(menu: MenuModel): Boolean {
        return false
    }

    override fun applySeekIndex(seekIndex: SeekIndex) {
        when (kind) {
            18 -> throw UnsupportedOperationException()
            else -> return
        }
    }

    override fun createTrack(id: Int, type: Int): TrackSink {
        when (kind) {
            // Except for kind 18, every track id and type gets a DiscardingTrackSink, so the
            // track's data is thrown away.
            18 -> throw UnsupportedOperationException()
            else -> return DiscardingTrackSink()
        }
    }

    companion object {
        @JvmStatic
        fun createLinePath(x1: Float, y1: Float, x2: Float, y2: Float): Path {
            val path = Path()
            path.moveTo(x1, y1)
            path.lineTo(x2, y2)
            return path
        }
    }
}
