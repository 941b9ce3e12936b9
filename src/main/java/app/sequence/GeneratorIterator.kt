/*
 * Iterates a SequenceSource lazily. The first value comes from Defaults.initialValue, and each
 * later value comes from the source's producer applied to the previous one. A null result ends the
 * iteration for good.
 */
package app.sequence

import defaults.Defaults
import generator.SequenceSource

class GeneratorIterator<T : Any>(@JvmField val source: SequenceSource<T>) : Iterator<T> {
    @JvmField
    var current: Any? = null

    // -2: before the first value, -1: value taken, 1: value ready; 0 ends the iteration
    @JvmField
    var state: Int = -2

    fun advance() {
        current = if (state == -2) Defaults.initialValue.invoke() else (source.producer as DefaultProducer).invoke(current!!)
        state = if (current == null) 0 else 1
    }

    override fun hasNext(): Boolean {
        if (state < 0) advance()
        return state == 1
    }

    override fun next(): T {
        if (state < 0) advance()
        if (state == 0) throw NoSuchElementException()
        val result = current as T
        // Marking the value taken makes the next hasNext or next compute a fresh one.
        state = -1
        return result
    }
}
