package generator

/**
 * Holds the function that makes each next value of a GeneratorIterator from the previous one.
 */
class SequenceSource<T : Any>(@JvmField val producer: (T) -> T?)
