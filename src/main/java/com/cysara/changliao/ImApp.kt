/*
 * Application class that, on start, removes the stored "api_base" preference, creates notification
 * channels, calls WebRtcRuntime.startInitAsync and registers activity lifecycle callbacks. It also
 * supplies Coil's image loader.
 */
package com.cysara.changliao

import android.app.Application
import app.api.ApiUrls
import coil.ImageLoader
import coil.ImageLoaderFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import app.notify.NotificationChannels
import app.ui.ActivityCountCallbacks
import app.webrtc.runtime.WebRtcRuntime
import java.util.concurrent.atomic.AtomicInteger

class ImApp : Application(), ImageLoaderFactory {

    /**
     * SupervisorJob keeps one failed child from cancelling the others; work runs on the IO
     * dispatcher.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val activityTracker = ActivityCountCallbacks(this)

    companion object {
        val activityCount = AtomicInteger(0)
    }

    /**
     * Coil asks the Application for its loader through this factory; images fade in over 100 ms.
     */
    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .crossfade(100)
        .build()

    override fun onCreate() {
        super.onCreate()
        val apiBase = ApiUrls.baseUrl
        applicationContext.getSharedPreferences("im_ha", MODE_PRIVATE).edit().remove("api_base").apply()
        NotificationChannels.ensureChannels(this)
        WebRtcRuntime.startInitAsync(this)
        registerActivityLifecycleCallbacks(activityTracker)
    }
}
