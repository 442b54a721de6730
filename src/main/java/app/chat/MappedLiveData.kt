/*
 * Exposes the source's current value once a source is set, and initialValue until then. The other
 * two overrides walk every entry in sources in iteration order and hand each value to its own
 * members.
 */
package app.chat

import androidx.lifecycle.C_2
import androidx.lifecycle.D_2
import app.callbacks.InitialState
import app.collections.EntryMap
import app.mapping.MappingFunction

// Reports the value of [source] once one is set, otherwise [initialValue].
class MappedLiveData(val initialValue: InitialState) : D_2() {
    var source: D_2? = null
    /**
     * Starts empty, so both walks do nothing until entries are added.
     */
    var sources: EntryMap = EntryMap()
    val mapper: MappingFunction = MappingFunction(1)

    override fun c(): Any? {
        val liveData = source
        return if (liveData == null) {
            initialValue
        } else {
            liveData.c()
        }
    }

    override fun e() {
        val iterator = sources.iterator()
        while (iterator.hasNext()) {
            val value = (iterator.next() as Map.Entry<*, *>).value as C_2
            value.a.d(value)
        }
    }

    override fun f() {
        val iterator = sources.iterator()
        while (iterator.hasNext()) {
            ((iterator.next() as Map.Entry<*, *>).value as C_2).b()
        }
    }
}
