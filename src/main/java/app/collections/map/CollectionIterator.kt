/*
 * Walks keys or values of an ArrayMap2 (kind 0 or 1) or the array of a SyncWorker (any other kind)
 * by position. Removal goes back to the container's removeAt.
 */
package app.collections.map

/**
 * size is copied from the container's count once, so it reflects only removals made through this
 * iterator.
 */
class CollectionIterator(var size: Int) : MutableIterator<Any?> {
    var kind = 0
    var source: Any? = null
    var index = 0
    var canRemove = false

    constructor(container: ArrayMap2, kind: Int) : this(container.count) {
        this.kind = kind
        this.source = container
    }

    constructor(container: SyncWorker) : this(container.count) {
        this.kind = 2
        this.source = container
    }

    override fun hasNext(): Boolean = index < size

    override fun next(): Any? {
        if (!hasNext()) {
            throw NoSuchElementException()
        }

        val currentIndex = index
        val result = when (kind) {
            0 -> (source as ArrayMap2).keyAt(currentIndex)
            1 -> (source as ArrayMap2).valueAt(currentIndex)
            2 -> (source as SyncWorker).array[currentIndex]
            else -> (source as SyncWorker).array[currentIndex]
        }
        index += 1
        canRemove = true
        return result
    }

    override fun remove() {
        if (!canRemove) {
            throw IllegalStateException("Call next() before removing an element.")
        }

        // Stepping index back and lowering size keeps the remaining count right: with size 3 and
        // index 2, removal leaves index 1 and size 2, so one more next() is possible.
        val nextIndex = index - 1
        index = nextIndex
        when (kind) {
            0, 1 -> (source as ArrayMap2).removeAt(nextIndex)
            2 -> (source as SyncWorker).removeAt(nextIndex)
            else -> (source as SyncWorker).removeAt(nextIndex)
        }
        size -= 1
        canRemove = false
    }
}
