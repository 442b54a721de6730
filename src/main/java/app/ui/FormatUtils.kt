package app.ui

import app.api.ApiUrls

object FormatUtils {
    /** A server path ("/media/x.png" or "media/x.png") as a full address; full addresses stay. */
    @JvmStatic
    fun fullUrl(path: String): String =
        if (path.startsWith("http://") || path.startsWith("https://")) path
        else ApiUrls.baseUrl + path.trimStart('/')
}
