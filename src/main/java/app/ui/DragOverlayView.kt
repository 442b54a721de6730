/*
 * A floating window view that is moved by dragging and opens the meeting screen when tapped. On
 * down it saves the finger and window start positions in the shared Ref holders. Each move then
 * sets the window layout params from those saved values. On up, the touch counts as a tap only if
 * the finger never passed the slop.
 */
package app.ui

import android.content.Context
import android.content.Intent
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.FrameLayout
import com.cysara.changliao.MeetingActivity
import kotlin.jvm.internal.Ref
import kotlin.math.abs

class DragOverlayView(
    private val downRawX: Ref.FloatRef,
    private val downRawY: Ref.FloatRef,
    private val startLeft: Ref.IntRef,
    private val params: WindowManager.LayoutParams,
    private val startTop: Ref.IntRef,
    private val moved: Ref.BooleanRef,
    private val service: MeetingWindow,
    private val density: Float,
    context: Context
) : FrameLayout(context) {
    /**
     * Taking every touch here means child views never get clicks; all input goes to dragging.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean = true

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downRawX.element = event.rawX
                downRawY.element = event.rawY
                startLeft.element = params.x
                startTop.element = params.y
                moved.element = false
            }

            MotionEvent.ACTION_MOVE -> {
                // The slop is 8 dp, measured as x distance plus y distance. At density 3, a total
                // shift of more than 24 px marks the gesture as a drag.
                if (
                    abs(event.rawX - downRawX.element) + abs(event.rawY - downRawY.element) >
                    (8 * density).toInt()
                ) {
                    moved.element = true
                }
                val metrics = service.appContext.resources.displayMetrics
                // The new position is the start position plus the finger movement, clamped so the
                // window stays on screen. If the window is wider than the screen, the bound
                // becomes 0.
                params.x = (startLeft.element + event.rawX.toInt() - downRawX.element.toInt())
                    .coerceIn(0, (metrics.widthPixels - params.width).coerceAtLeast(0))
                params.y = (startTop.element + event.rawY.toInt() - downRawY.element.toInt())
                    .coerceIn(0, (metrics.heightPixels - params.height).coerceAtLeast(0))
                if (overlay != null) {
                    runCatching { service.windowManager.updateViewLayout(this, params) }
                }
            }

            MotionEvent.ACTION_UP -> if (!moved.element) {
                performClick()
            }
        }
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        // NEW_TASK is needed because the start comes from the application context rather than an
        // activity. SINGLE_TOP reuses a meeting screen that is already on top.
        service.appContext.startActivity(
            MeetingActivity.createIntent(
                service.appContext,
                service.roomId,
                service.meetingId,
                service.creationEntry
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        )
        return true
    }
}
