/*
 * Checks that GeneratorIterator over a DefaultProducer yields the values Defaults.initialValue
 * hands in, in order, and ends at its first null.
 */
package app.sequence

import defaults.Defaults
import generator.SequenceSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class GeneratorIteratorTest {
    @Test
    fun givesTheHandedInValuesInOrderAndStopsAtNull() {
        var calls = 0
        // The counter makes the values 1, 2, 3, then null.
        Defaults.initialValue = { if (calls < 3) ++calls else null }
        val iterator = GeneratorIterator(SequenceSource<Any>(DefaultProducer(1)))

        // take(5) keeps a sequence that never ends from hanging the test.
        assertEquals(listOf<Any>(1, 2, 3), iterator.asSequence().take(5).toList())
        assertFalse(iterator.hasNext())
    }
}
