package app.api

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import okhttp3.logging.HttpLoggingInterceptor.Level
import app.chat2.SessionPreferences
import java.util.concurrent.TimeUnit

/** The app's OkHttp clients; the body is [createHttpClient]. */
object HttpClientFactory {
    /** [streamingSafe] true: no read timeout (the event stream) and BASIC logging. */
    fun create(prefs: SessionPreferences, streamingSafe: Boolean): OkHttpClient = createHttpClient(prefs, streamingSafe)
}

fun createHttpClient(tokenManager: SessionPreferences, streamingSafe: Boolean): OkHttpClient {
    val primaryUrl = ApiUrls.baseUrl
    val alternateUrl = ApiUrls.alternateBaseUrl
    // distinct leaves one entry when both base URLs are equal.
    val fallbackUrls = listOf(primaryUrl, alternateUrl).distinct()
    val authInterceptor = AuthHeaderInterceptor(
        bases = fallbackUrls,
        token = { tokenManager.token },
    )
    val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = Level.NONE
        // This assignment replaces the NONE above: streaming-safe clients log BASIC.
        level = if (streamingSafe) Level.BASIC else Level.NONE
    }
    val builder = OkHttpClient.Builder()
    builder.connectTimeout(8, TimeUnit.SECONDS)
    builder.readTimeout(if (streamingSafe) 0L else 3L, TimeUnit.MINUTES)
    builder.writeTimeout(3, TimeUnit.MINUTES)
    // Interceptors are listed in the order added, so logging is last.
    builder.addInterceptor(authInterceptor)
    builder.addInterceptor(AuthHeaderInterceptor(primaryBaseUrl = primaryUrl, fallbackBaseUrl = alternateUrl))
    builder.addInterceptor(loggingInterceptor)
    return builder.build()
}
