/*
 * Adds the MutableMap interface to ScrollBarController's storage, whose array holds two slots per
 * entry beside one hash each. Bulk operations reserve capacity once, then go through put,
 * containsKey or remove for each element. The key, value and entry views are made on first access
 * and then reused.
 */
package app.collections.map

import views.MapSetView

class ArrayMap2 : ScrollBarController, MutableMap<Any?, Any?> {
    var keysView: ClearHistoryListener? = null
    var valuesView: ValuesCollection? = null
    var entriesView: MapSetView? = null

    constructor(size: Int) : super(size)

    constructor(source: ScrollBarController) : super(0) {
        val size = source.count
        // Capacity is reserved before copying, so 3 source entries fit as 3 hashes and 6 array
        // slots.
        ensureCapacity(count + size)

        // An empty map takes over the source's backing arrays directly
        if (count == 0) {
            if (size > 0) {
                source.hashes.copyInto(hashes, 0, 0, size)
                source.array.copyInto(array, 0, 0, size shl 1)
                count = size
            }
        } else {
            for (index in 0 until size) {
                put(source.keyAt(index), source.valueAt(index))
            }
        }
    }

    override val entries: MutableSet<MutableMap.MutableEntry<Any?, Any?>>
        get() {
            // The view is created once and cached, so later calls return the same instance.
            val sets = entriesView
            if (sets == null) {
                val newSets = MapSetView(this, 2)
                entriesView = newSets
                return newSets
            }
            return sets
        }

    /**
     * Returns true for an empty collection, because the loop never runs.
     */
    fun containsAllKeys(elements: Collection<*>): Boolean {
        for (element in elements) {
            if (!super.containsKey(element)) {
                return false
            }
        }
        return true
    }

    override val keys: ClearHistoryListener
        get() {
            val keySet = keysView
            if (keySet == null) {
                val newKeySet = ClearHistoryListener(this)
                keysView = newKeySet
                return newKeySet
            }
            return keySet
        }

    override fun putAll(from: Map<out Any?, Any?>) {
        // Room is reserved for every incoming entry even when some keys already exist, so capacity
        // can exceed the final count.
        ensureCapacity(count + from.size)
        for ((key, value) in from.entries) {
            put(key, value)
        }
    }

    override val values: ValuesCollection
        get() {
            val valuesSet = valuesView
            if (valuesSet == null) {
                val newValuesSet = ValuesCollection(this)
                valuesView = newValuesSet
                return newValuesSet
            }
            return valuesSet
        }

    fun removeAllKeys(elements: Collection<*>): Boolean {
        // A change is detected by comparing counts, so absent or repeated keys add nothing;
        // removing 2 keys from 5 leaves 3 and returns true.
        val originalSize = count
        for (element in elements) {
            super.remove(element)
        }
        return originalSize != count
    }
}
