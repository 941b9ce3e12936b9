package defaults

/**
 * The value function of a generated sequence, handed in by its caller before iterating: it gives
 * the first value, and DefaultProducer calls it again for each next one; null ends the sequence.
 */
object Defaults {
    lateinit var initialValue: () -> Any?
}
