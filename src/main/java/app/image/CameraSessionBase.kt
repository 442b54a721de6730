package app.image

import camera.CameraDetails
import common.CaptureSessionSetup
import common.ColorRange
import session.SessionFeature
import session.SessionKind
import session.SessionMode
import session.SessionOption
import session.SessionSetting
import session.SwitchState

/**
 * Base for a session; subclasses give the kind and may narrow which configurations a camera
 * accepts.
 */
abstract class CameraSessionBase {
    /**
     * The type of this session.
     */
    abstract fun getSessionType(): SessionKind

    /**
     * Check if a session configuration is supported for a particular camera.
     *
     * @param sessionConfig The session configuration to be verified
     * @param cameraInfoInternal The camera to be tested
     * @return true; the base implementation accepts every configuration
     */
    open fun isSessionConfigSupported(sessionConfig: CaptureSessionSetup, cameraInfoInternal: CameraDetails): Boolean = true

    /**
     * Computed once on first access, not in the constructor, so the abstract getSessionType() is
     * never called before a subclass is set up.
     */
    val lazyValue: Lazy<Any?> = lazy(TaskFunction(0, this))

    companion object {
        init {
            // Loads the session feature classes together with this class.
            SessionFeature.DEFAULT
            ColorRange.HLG_10_BIT
            SessionFeature()
            SessionOption()
            SessionMode.DEFAULT
            SwitchState.OFF
            SessionMode()
            SessionSetting()
        }
    }
}
