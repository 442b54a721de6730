/*
 * Walks an ArrayMap2 by position and serves as both the iterator and the entry. next returns this
 * same object, so an entry kept after the iterator moves shows a later element.
 */
package app.collections.map

class EntryIterator(val map: ArrayMap2) : MutableIterator<MutableMap.MutableEntry<Any?, Any?>>, MutableMap.MutableEntry<Any?, Any?> {
    var index = -1
    var valid = false
    /**
     * index starts one before the first entry, so with count 2 lastIndex is 1 and next() yields
     * positions 0 and 1 before hasNext turns false.
     */
    var lastIndex = map.count - 1

    override fun equals(other: Any?): Boolean {
        if (!valid) throw IllegalStateException("This container does not support retaining Map.Entry objects")
        return (other is Map.Entry<*, *>) && other.key == map.keyAt(index) && other.value == map.valueAt(index)
    }

    override val key: Any?
        get() = if (valid) map.keyAt(index) else throw IllegalStateException("This container does not support retaining Map.Entry objects")

    override val value: Any?
        get() = if (valid) map.valueAt(index) else throw IllegalStateException("This container does not support retaining Map.Entry objects")

    override fun hasNext(): Boolean = index < lastIndex

    override fun hashCode(): Int {
        if (!valid) throw IllegalStateException("This container does not support retaining Map.Entry objects")
        // Follows the Map.Entry rule of key hash xor value hash; a null key or value contributes 0
        // through Kotlin's nullable hashCode.
        return map.keyAt(index).hashCode() xor map.valueAt(index).hashCode()
    }

    override fun next(): MutableMap.MutableEntry<Any?, Any?> {
        if (!hasNext()) throw NoSuchElementException()
        ++index
        valid = true
        return this
    }

    override fun remove() {
        if (!valid) throw IllegalStateException()
        map.removeAt(index)
        // Stepping back lets the following next() land on the same position again, and lastIndex
        // shrinks with the map. Clearing valid blocks reads until next() is called.
        --index
        --lastIndex
        valid = false
    }

    override fun setValue(newValue: Any?): Any? {
        if (!valid) throw IllegalStateException("This container does not support retaining Map.Entry objects")
        return map.setValueAt(index, newValue)
    }

    override fun toString(): String = "$key=$value"
}
