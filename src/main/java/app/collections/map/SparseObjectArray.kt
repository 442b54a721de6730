/*
 * Maps int keys to object values with two parallel arrays, where keys are sorted ascending in
 * slots 0 until size, so every lookup is a binary search over that prefix. put either overwrites
 * an existing key, reuses a slot holding the DELETED sentinel, or shifts the tail right to insert.
 * append skips the search when the key is above the last one. Both grow capacity through
 * idealIntArraySize, and get reports a DELETED slot as absent.
 */
package app.collections.map

import app.collections.internal.ArrayBinarySearch
import app.collections.map.SparseArrayHelpers.DELETED

class SparseObjectArray : Cloneable {
    /**
     * Sorted ascending over indices 0 until size; slots at size and beyond are spare capacity.
     */
    @JvmField
    var keys: IntArray
    /**
     * Parallel to keys, so values[i] belongs to keys[i]; an entry identical to DELETED marks its
     * key as absent.
     */
    @JvmField
    var values: Array<Any?>
    /**
     * Count of occupied leading slots; it is usually smaller than keys.size.
     */
    @JvmField
    var size = 0

    private fun <T : Any> newArray(size: Int): Array<T?> {
        return arrayOfNulls<Any?>(size) as Array<T?>
    }

    // Rounds the needed entry count up so that its byte size (4 per entry) is a power of two minus 12.
    private fun idealIntArraySize(need: Int): Int {
        // For need 10 this gives 40 bytes, and the first candidate at least that large is 52 (i =
        // 6), so the result is 13 entries.
        var byteSize = need * 4
        for (i in 4 until 32) {
            val candidate = (1 shl i) - 12
            if (byteSize <= candidate) {
                byteSize = candidate
                break
            }
        }
        return byteSize / 4
    }

    init {
        val initialCapacity = idealIntArraySize(10)
        this.keys = IntArray(initialCapacity)
        this.values = newArray<Any>(initialCapacity)
    }

    fun append(key: Int, `val`: Any?) {
        // A key not above the current last key would break the sort order if appended, so put
        // places it instead; the size check avoids reading index -1.
        if (this.size != 0 && key <= this.keys[this.size - 1]) {
            put(key, `val`)
            return
        }
        val newSize: Int = this.size
        // When full, the arrays grow to the rounded capacity; copyOf pads the new slots with 0 and
        // null.
        if (newSize >= this.keys.size) {
            val newCapacity: Int = idealIntArraySize(newSize + 1)
            this.keys = keys.copyOf(newCapacity)
            this.values = values.copyOf(newCapacity)
        }
        this.keys[newSize] = key
        this.values[newSize] = `val`
        this.size = newSize + 1
    }

    operator fun get(key: Int): Any? {
        val i = ArrayBinarySearch.binarySearch(this.keys, this.size, key)
        if (i < 0 || this.values[i] === DELETED) {
            return null
        }
        return this.values[i]
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): SparseObjectArray {
        val sortedString: SparseObjectArray
        sortedString = super.clone() as SparseObjectArray
        // Copies both arrays so that inserts into the clone don't write into this instance's
        // storage, though the stored value objects are shared.
        sortedString.keys = this.keys.clone()
        sortedString.values = this.values.clone()
        return sortedString
    }

    fun put(key: Int, `val`: Any?) {
        val i = ArrayBinarySearch.binarySearch(this.keys, this.size, key)
        if (i >= 0) {
            this.values[i] = `val`
        } else {
            // A miss returns the bitwise complement of the insertion point; for example, keys [2,
            // 5, 9] and key 7 give -3, so i2 is 2.
            val i2 = i.inv()
            // A DELETED slot at the insertion point can take the key directly, because its old key
            // is larger and the key before it is smaller, so order holds without shifting.
            if (i2 < this.size && this.values[i2] === DELETED) {
                this.keys[i2] = key
                this.values[i2] = `val`
                return
            }
            val newSize: Int = this.size
            if (newSize >= this.keys.size) {
                val newCapacity: Int = idealIntArraySize(newSize + 1)
                this.keys = keys.copyOf(newCapacity)
                this.values = values.copyOf(newCapacity)
            }
            // Moves the entries from i2 onward one place right to open the slot; in the example, 9
            // moves to index 3.
            if (this.size - i2 != 0) {
                this.keys.copyInto(this.keys, i2 + 1, i2, this.size)
                this.values.copyInto(this.values, i2 + 1, i2, this.size)
            }
            this.keys[i2] = key
            this.values[i2] = `val`
            this.size++
        }
    }

    override fun toString(): String {
        if (this.size <= 0) {
            return "{}"
        }
        val buffer = StringBuilder(this.size * 28)
        buffer.append('{')
        for (i in 0..<this.size) {
            if (i > 0) {
                buffer.append(", ")
            }
            buffer.append(this.keys[i])
            buffer.append('=')
            val value = this.values[i]
            // A map stored inside itself is printed as a label rather than recursing into its own
            // toString.
            if (value !== this) {
                buffer.append(value)
            } else {
                buffer.append("(this Map)")
            }
        }
        buffer.append('}')
        return buffer.toString()
    }
}
