package app.callbacks

/**
 * Joins the parts of a URL or a label in order; a null part gives "null" as in a string template.
 */
object UrlUtils {
    @JvmStatic
    fun concat(vararg parts: Any?): String = parts.joinToString("")
}
