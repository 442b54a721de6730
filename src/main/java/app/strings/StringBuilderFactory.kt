package app.strings

/** Small string builders shared by labels and toString()s. */
object StringBuilderFactory {
    /** Appends [value] and [suffix] to [builder] and returns the whole text. */
    @JvmStatic
    fun appendClose(builder: StringBuilder, value: Int, suffix: String): String =
        builder.append(value).append(suffix).toString()

    /** "[prefix][count][suffix]", e.g. 共 3 笔兑换订单. */
    @JvmStatic
    fun buildCountText(count: Int, prefix: String, suffix: String): String = "$prefix$count$suffix"

    /** "[prefix][count][suffix]", e.g. 创建群聊（2）. */
    @JvmStatic
    fun buildLabel(count: Int, prefix: String, suffix: String): String = "$prefix$count$suffix"

    /** The parts joined in order, a null part as "null". */
    @JvmStatic
    fun build(vararg parts: Any?): String = parts.joinToString("")
}
