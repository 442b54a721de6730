package app.api

import com.cysara.changliao.BuildConfig
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/**
 * Base URLs of the API: the primary one and an alternate one.
 */
internal object ApiUrls {

    /**
     * A trailing slash is added when absent, e.g. "x/api" becomes "x/api/".
     */
    val baseUrl: String =
        if (BuildConfig.BASE_URL.endsWith("/")) BuildConfig.BASE_URL else "${BuildConfig.BASE_URL}/"

    /** The alternate base URL. */
    val alternateBaseUrl: String =
        if (BuildConfig.BASE_URL_ALTERNATE.endsWith("/")) BuildConfig.BASE_URL_ALTERNATE
        else "${BuildConfig.BASE_URL_ALTERNATE}/"

    /**
     * Returns [request] re-pointed at [base]'s scheme/host/port, or [request] unchanged when
     * [base] is not a valid URL.
     */
    fun rebaseRequest(request: Request, base: String): Request {
        var baseHttpUrl: HttpUrl? = null
        try {
            baseHttpUrl = base.toHttpUrl()
        } catch (e: IllegalArgumentException) {
            // Invalid base URL: the request is returned unchanged.
        }
        if (baseHttpUrl == null) return request
        val originalUrl = request.url
        // The original path and query are kept; any path in base is not applied.
        val rebasedUrl = originalUrl.newBuilder().scheme(baseHttpUrl.scheme).host(baseHttpUrl.host).port(baseHttpUrl.port).build()
        return request.newBuilder().url(rebasedUrl).build()
    }
}
