/*
 * Rewrites outgoing OkHttp requests in one of two modes fixed by the constructor. In configured
 * mode it strips Authorization and X-IM-Client-Type from every request and puts them back only on
 * requests whose scheme, host and port match a listed base, reading the token afresh each time. In
 * legacy mode it sends requests aimed at either known base to the primary base and retries once on
 * the fallback base when the primary cannot be reached. intercept picks the mode from legacyMode
 * on each call.
 */
package app.api

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.HttpUrl
import okhttp3.Interceptor.Chain
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException

class AuthHeaderInterceptor : Interceptor {
    /**
     * Set only by the configured constructor; legacy mode leaves it null and never calls
     * configuredIntercept, which is why the non-null assertion there holds.
     */
    val token: (() -> String?)?

    val legacyPrimaryBaseUrl: String?
    val legacyFallbackBaseUrl: String?
    val legacyMode: Boolean

    val configuredBaseUrl: List<HttpUrl>?

    constructor(bases: List<String>, token: () -> String?) {
        this.token = token
        this.legacyPrimaryBaseUrl = null
        this.legacyFallbackBaseUrl = null
        this.legacyMode = false
        // Entries that fail to parse are dropped; if none parse, no request gets the headers.
        this.configuredBaseUrl = bases.mapNotNull { parseUrl(it) }
    }

    constructor(primaryBaseUrl: String, fallbackBaseUrl: String) {
        this.token = null
        this.legacyPrimaryBaseUrl = primaryBaseUrl
        this.legacyFallbackBaseUrl = fallbackBaseUrl
        this.legacyMode = true
        this.configuredBaseUrl = null
    }

    override fun intercept(chain: Chain): Response {
        return if (legacyMode) {
            legacyIntercept(chain)
        } else {
            configuredIntercept(chain)
        }
    }

    // Sends requests for a known base to the primary host and retries on the fallback host when the primary is unreachable.
    private fun legacyIntercept(chain: Chain): Response {
        val request = chain.request()
        // An absent or unparsable primary base passes the request through unchanged.
        val primaryUrlString = legacyPrimaryBaseUrl ?: return chain.proceed(request)

        val primaryHttpUrl = parseUrl(primaryUrlString) ?: return chain.proceed(request)
        val fallbackHttpUrl = legacyFallbackBaseUrl?.let { parseUrl(it) }
        val baseUrls = listOfNotNull(primaryHttpUrl, fallbackHttpUrl)

        val requestUrl = request.url
        // A request aimed at the fallback host also matches, so it too is sent to the primary
        // first.
        val matchesBase = baseUrls.any { baseUrl ->
            baseUrl.scheme == requestUrl.scheme &&
                baseUrl.host == requestUrl.host &&
                baseUrl.port == requestUrl.port
        }
        if (!matchesBase) return chain.proceed(request)

        return try {
            chain.proceed(ApiUrls.rebaseRequest(request, primaryUrlString))
        } catch (error: IOException) {
            // Only unreachable-host errors trigger the retry; a timeout, a cancelled call, no
            // fallback or a fallback equal to the primary rethrows.
            val shouldFallback = error is ConnectException ||
                error is UnknownHostException ||
                error is NoRouteToHostException
            val fallback = fallbackHttpUrl
            if (!shouldFallback ||
                chain.call().isCanceled() ||
                fallback == null ||
                fallback == primaryHttpUrl
            ) {
                throw error
            }
            // fallbackHttpUrl is non-null here, so legacyFallbackBaseUrl is too.
            chain.proceed(ApiUrls.rebaseRequest(request, legacyFallbackBaseUrl!!))
        }
    }

    // Only requests to the configured hosts carry the client type and the bearer token.
    private fun configuredIntercept(chain: Chain): Response {
        val original = chain.request()
        val originalUrl = original.url
        val configuredBaseUrls = configuredBaseUrl ?: emptyList<HttpUrl>()
        val matchesBase = configuredBaseUrls.any { baseUrl ->
            baseUrl.scheme == originalUrl.scheme &&
                baseUrl.host == originalUrl.host &&
                baseUrl.port == originalUrl.port
        }
        
        val builder = original.newBuilder()
        // Removed on every request, so headers a caller set never reach a host outside the bases.
        builder.removeHeader("Authorization")
        builder.removeHeader("X-IM-Client-Type")
        if (matchesBase) {
            builder.header("X-IM-Client-Type", "ANDROID")
            
            // A null or blank token sends no Authorization header.
            token!!()?.takeIf { it.isNotBlank() }?.let { tokenValue ->
                builder.header("Authorization", "Bearer $tokenValue")
            }
        }
        
        return chain.proceed(builder.build())
    }

    private companion object {
        /**
         * toHttpUrl throws IllegalArgumentException on a malformed URL; this turns that into null.
         */
        fun parseUrl(value: String): HttpUrl? {
            return try {
                value.toHttpUrl()
            } catch (error: IllegalArgumentException) {
                null
            }
        }
    }
}
