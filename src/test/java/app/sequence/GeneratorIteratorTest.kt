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
        Defaults.initialValue = { if (calls < 3) ++calls else null }
        val iterator = GeneratorIterator(SequenceSource<Any>(DefaultProducer(1)))

        assertEquals(listOf<Any>(1, 2, 3), iterator.asSequence().toList())
        assertFalse(iterator.hasNext())
    }
}
