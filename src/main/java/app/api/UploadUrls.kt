package app.api

import B4.y_2
import B4.z_2
import t.W_2

/**
 * Base URLs of the API: the primary one and an alternate one.
 */
internal object UploadUrls {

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
    fun rebaseRequest(request: W_2, base: String): W_2 {
        var baseHttpUrl: z_2? = null
        try {
            baseHttpUrl = y_2().e(null, base).a()
        } catch (e: IllegalArgumentException) {
            // Invalid base URL: the request is returned unchanged.
        }
        if (baseHttpUrl == null) return request
        val originalUrl = request.b
        // The original path and query are kept; any path in base is not applied.
        val rebasedUrl = originalUrl.f().g(baseHttpUrl.a).d(baseHttpUrl.d).f(baseHttpUrl.e).a()
        return request.o().apply { c = rebasedUrl }.g()
    }
}
