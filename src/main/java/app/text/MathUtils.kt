package app.text

import androidx.recyclerview.widget.RecyclerView
import app.util.Dimens
import com.tougee.recorderview.RecordCircleView

/**
 * Maps v by offset and scale: s is a multiplier, not an input span. For v=5, inMin=2, s=3,
 * outMin=10 the result is (5-2)*3+10 = 19.
 */
fun mapRange(v: Float, inMin: Float, s: Float, outMin: Float): Float =
    (v - inMin) * s + outMin

/**
 * Int arithmetic wraps on overflow. For seed=1, value=2L (hash 2) and multiplier=31 the result is
 * (1+2)*31 = 93.
 */
fun hashCombine(seed: Int, value: Long, multiplier: Int): Int = (seed + value.hashCode()) * multiplier

fun RecordCircleView.dpToPx(contextName: String, dp: Float): Int = Dimens.dpToPx(context, dp)

inline fun <T> CharSequence.length(sequenceName: String, f: (Char) -> T, functionName: String): Int = length

/**
 * A negative delta wraps through toUInt, so adding -1 subtracts 1 modulo 2^32.
 */
inline fun UInt.plus(delta: Int): UInt = plus(delta.toUInt())

/**
 * Adds to the range's last value only. For example, (1..5) + 2 gives 7.
 */
operator fun IntRange.plus(other: Int): Int = this.endInclusive.plus(other)

inline fun <T> classCastError(i: Int, list: ArrayList<T>): ClassCastException = list[i]!!.let {
    ClassCastException()
}

inline fun <T> CharSequence.map(index: Int, transform: (Char) -> T): Any? {
    val char = this[index]
    return transform(char)
}

inline fun <T> UByteArray.map(index: Int, transform: (UByte) -> T): Any? {
    val char = this[index]
    return transform(char)
}

inline fun <T> UIntArray.map(index: Int, transform: (UInt) -> T): Any? {
    val char = this[index]
    return transform(char)
}

inline fun <T> ULongArray.map(index: Int, transform: (ULong) -> T): Any? {
    val char = this[index]
    return transform(char)
}

inline fun <T> UShortArray.map(index: Int, transform: (UShort) -> T): Any? {
    val char = this[index]
    return transform(char)
}

fun Int.toConcatString(prefix: String): String {
    return StringBuilder(prefix).append(this).toString()
}

fun Int.toConcatString(prefix: String, suffix: String,second: Int): String {
    return StringBuilder(prefix).append(this).append(suffix).append(second).toString()
}

inline fun RecyclerView.appendToBuider(buider: StringBuilder): String {
    buider.append(C())
    return buider.toString()
}

fun Long.appendToString(message: String, prefix: String) = StringBuilder(message).append(this).append(prefix)

// Always stores a fresh list under the key, replacing any previous value
fun <K, V> LinkedHashMap<K, ArrayList<V>>.getOrPutNewArrayList(key: K): ArrayList<V> {
    val list = ArrayList<V>()
    this.put(key, list)
    return list
}

/**
 * Same as the LinkedHashMap overload: any existing list under key is replaced by a new empty one.
 */
fun <K, V> MutableMap<K, ArrayList<V>>.getOrPutNewArrayList(key: K): ArrayList<V> {
    val list = ArrayList<V>()
    this.put(key, list)
    return list
}

inline fun <T> Iterable<T>.forEachNamed(name: String, f: (T) -> Any?, functionName: String): Iterator<T> = iterator()

inline fun <T> Sequence<T>.forEachNamed(name: String, f: (T) -> Any?, functionName: String): Iterator<T> = iterator()

/**
 * Puts are done in order, so if key equals secondKey the value second wins.
 */
fun set(first: Int, map: HashMap<String, in Int>, key: String, second: Int, secondKey: String) {
    map.put(key, first)
    map.put(secondKey, second)
}

fun String.logConcat(suffix: String, tag: String) = Logger.log(tag, StringBuilder(this).append(suffix).toString())

fun StringBuilder.appendVoid(first: String, second: String, third: String, fourth: String) {
    this.append(first)
    this.append(second)
    this.append(third)
    this.append(fourth)
}

/**
 * Only 1 to 9 have names. Any other value, including 0, throws NullPointerException.
 */
fun Int.concatToString(): String {
    return when(this) {
        1 -> "NONE"
        2 -> "LEFT"
        3 -> "TOP"
        4 -> "RIGHT"
        5 -> "BOTTOM"
        6 -> "BASELINE"
        7 -> "CENTER"
        8 -> "CENTER_X"
        9 -> "CENTER_Y"
        else -> throw NullPointerException()
    }
}
