/*
 * Wraps the process-wide CameraProviderImpl singleton and binds use cases for one camera to a
 * lifecycle owner. Before binding, it checks the coordinator's operating mode and rejects mode 2.
 * It then sets mode 1 and passes a bundle of the non-null use cases to CameraProviderImpl.bind.
 * The work is traced as one section.
 */
package app.camera

import androidx.lifecycle.LifecycleOwner
import androidx.tracing.Trace
import app.callbacks.CameraSelector
import app.callbacks.CameraSystem
import app.callbacks.UseCase
import app.callbacks.UseCaseBundle
import coordination.CameraCoordinator
import java.util.Arrays

class CameraProvider (@JvmField val impl: CameraProviderImpl) {

    companion object {
        @JvmField
        val instance: CameraProvider = CameraProvider(CameraProviderImpl());
    }

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase?): BoundCamera {
        // Copying the vararg array means later changes to the caller's array cannot affect the
        // bind.
        val useCaseCopy = Arrays.copyOf(useCases, useCases.size)
        Trace.beginSection("CX:bindToLifecycle")
        try {
            val e: CameraSystem? = impl.cameraSystem
            // With no camera system yet, the mode counts as 0 and binding goes ahead. A system
            // without components throws instead.
            val state = if (e == null) 0 else {
                val components = e.components
                if (components == null) {
                    throw IllegalStateException("CameraX not initialized yet.")
                }
                (components.c as CameraCoordinator).getOperatingMode()
            }
            // Mode 2 already exists, so a single-camera bind is refused until unbindAll clears it.
            if (state == 2) {
                throw UnsupportedOperationException("bindToLifecycle for single camera is not supported in concurrent camera mode, call unbindAll() first")
            }
            CameraProviderImpl.setOperatingMode(impl, 1)
            return CameraProviderImpl.bind(
                impl,
                lifecycleOwner,
                cameraSelector,
                UseCaseBundle(useCaseCopy.filterNotNull(), emptyList())
            )
        } finally {
            // The section is ended on every exit, including the exceptions above.
            Trace.endSection()
        }
    }

    fun unbindAll() {
        impl.unbindAll()
    }
}
