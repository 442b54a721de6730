package app.api

import B4.F_2
import B4.G_2
import P4.a_2
import app.chat2.SessionPreferences
import java.util.concurrent.TimeUnit

fun createHttpClient(tokenManager: SessionPreferences, isDebug: Boolean): G_2 {
    val primaryUrl = UploadUrls.baseUrl
    val alternateUrl = UploadUrls.alternateBaseUrl
    // distinct leaves one entry when both base URLs are equal.
    val fallbackUrls = listOf(primaryUrl, alternateUrl).distinct()
    val authInterceptor = AuthHeaderInterceptor(
        bypassUrls = fallbackUrls,
        tokenProvider = { tokenManager.getToken() },
    )
    val loggingInterceptor = P4.c_2().apply {
        a = emptySet()
        b = a_2.NONE
        // This assignment replaces the NONE above: debug builds log BASIC.
        b = if (isDebug) a_2.BASIC else a_2.NONE
    }
    val builder = F_2()
    builder.w = C4.c_2.b(8, TimeUnit.SECONDS)
    builder.x = C4.c_2.b(if (isDebug) 0 else 3, TimeUnit.MINUTES)
    builder.y = C4.c_2.b(3, TimeUnit.MINUTES)
    // Interceptors are listed in the order added, so logging is last.
    builder.c.add(authInterceptor)
    builder.c.add(app.api.AuthHeaderInterceptor(bypassUrl = primaryUrl, fallbackUrl = alternateUrl))
    builder.c.add(loggingInterceptor)
    return G_2(builder)
}
