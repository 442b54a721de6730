package app.webrtc.runtime

import android.content.Context
import android.media.MediaRecorder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory
import org.webrtc.audio.JavaAudioDeviceModule
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import java.util.concurrent.Executors

object WebRtcRuntime {
    private val lock = Any()
    /**
     * A single worker thread runs attempts one at a time, so two initialize calls never build
     * factories concurrently.
     */
    private val initExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "webrtc-runtime-init").apply {
            priority = Thread.NORM_PRIORITY - 1
            // The idle worker must not keep the process (or a JVM running the app) alive.
            isDaemon = true
        }
    }

    @Volatile
    private var eglBase: EglBase? = null

    @Volatile
    private var factory: PeerConnectionFactory? = null

    @Volatile
    private var initTask: CompletableFuture<Void>? = null

    @Volatile
    private var initialized = false

    /**
     * Throws until an initialization task has finished and published the factory.
     */
    fun getPeerConnectionFactory(): PeerConnectionFactory {
        return factory ?: throw IllegalStateException("WebRTC runtime is not initialized")
    }

    fun getEglBase(): EglBase {
        return eglBase ?: throw IllegalStateException("WebRTC runtime is not initialized")
    }

    private fun initialize(appContext: Context) {
        // Not under the lock: the single worker already runs one attempt at a time, and holding the
        // lock for the whole build would block startInitAsync callers (the UI thread).
        run {
            // Checked again because a queued attempt can start after an earlier one has already
            // succeeded.
            if (initialized) return
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(appContext)
                    .setEnableInternalTracer(false)
                    .createInitializationOptions(),
            )

            val localEglBase = EglBase.create()
            val audioDeviceModule = JavaAudioDeviceModule.builder(appContext)
                .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                .setUseHardwareAcousticEchoCanceler(false)
                .setUseHardwareNoiseSuppressor(false)
                .createAudioDeviceModule()

            val initializedFactory = PeerConnectionFactory.builder()
                .setAudioDeviceModule(audioDeviceModule)
                .setVideoEncoderFactory(DefaultVideoEncoderFactory(localEglBase.eglBaseContext, true, true))
                .setVideoDecoderFactory(DefaultVideoDecoderFactory(localEglBase.eglBaseContext))
                .createPeerConnectionFactory()
            // Released only after the factory has been built from it. Moving this above
            // createPeerConnectionFactory would give the builder a released module.
            audioDeviceModule.release()
            // Both fields are written before the volatile flag, so a reader that sees initialized
            // as true also sees both fields.
            eglBase = localEglBase
            factory = initializedFactory
            initialized = true
        }
    }

    fun startInitAsync(context: Context) {
        synchronized(lock) {
            if (initialized) return
            // A running task is shared. A failed task has already cleared itself.
            if (initTask?.isDone == false) return
            // Only the application context is passed, so the singleton never keeps the caller's
            // context.
            initTask = CompletableFuture.runAsync({ initialize(context.applicationContext) }, initExecutor)
                .exceptionally { throwable ->
                    // Drop the failed task so a later call can start a new one
                    synchronized(lock) { initTask = null }
                    // Rethrown so that awaiting callers still see the failure.
                    throw CompletionException(throwable)
                }
        }
    }

    suspend fun awaitInitialization(context: Context) {
        startInitAsync(context)
        // Read under the lock because the failure handler clears initTask.
        val task = synchronized(lock) {
            initTask ?: throw IllegalStateException("Required value was null.")
        }
        withContext(Dispatchers.IO) {
            // get() blocks, so it runs on IO. Failures arrive wrapped in ExecutionException.
            task.get()
        }
    }
}
