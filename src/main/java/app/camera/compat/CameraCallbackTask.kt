package app.camera.compat

import app.chat.ui.CameraViewHolder
import app.chat.ui.MediaAdapter

/**
 * Dispatches on kind, and target and argument are cast to the types that kind implies. A
 * mismatched pairing fails with ClassCastException only when run() executes. Kind 3 hands the
 * camera tile's PreviewView to MediaAdapter once the view is laid out.
 */
class CameraCallbackTask(
    @JvmField val kind: Int,
    @JvmField val target: Any?,
    @JvmField val argument: Any?
) : Runnable {

    override fun run() {
        when (kind) {
            3 -> (target as MediaAdapter).onCameraPreviewReady.invoke((argument as CameraViewHolder).previewView)
            else -> {}
        }
    }
}
