package app.callbacks

/**
 * The app's string-joining helpers: each joins
 * its parts in order, a null part giving "null" as in a template.
 */
object StringConcat {
    @JvmStatic
    fun concat(vararg parts: Any?): String = parts.joinToString("")

    @JvmStatic
    fun join(vararg parts: Any?): String = parts.joinToString("")

    /** Base URL plus a path that already had its leading slashes trimmed. */
    @JvmStatic
    fun joinUrl(base: String, path: String): String = base + path

    @JvmStatic
    fun joinPath(base: String, path: String): String = base + path

    @JvmStatic
    fun joinFields(first: Any?, separator: String, second: Any?): String = "$first$separator$second"

    @JvmStatic
    fun joinText(label: String, value: Any?): String = label + value
}
