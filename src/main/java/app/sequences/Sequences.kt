package app.sequences

/**
 * Returns the original [Iterator] as a [Sequence].
 *
 * The returned sequence can be iterated only once.
 */
public fun <T> Iterator<T>.asSequence(): Sequence<T> = Sequence { this }.constrainOnce()

/**
 * Returns this sequence if it's guaranteed to be iterated only once, otherwise wraps it into another sequence
 * which can be iterated only once.
 */
public fun <T> Sequence<T>.constrainOnce(): Sequence<T> {
    // An already constrained sequence is returned as is, so repeated calls add no further wrapper.
    // Any other sequence is wrapped.
    return if (this is ConstrainedOnceSequence<T>) this else ConstrainedOnceSequence<T>(this)
}
/**
 * Returns an empty sequence.
 */
public fun <T> emptySequence(): Sequence<T> = EmptySequence

/**
 * Creates a sequence which returns the initial value when asked for the first time,
 * gets values by [nextFunction] (by passing the previous ones) on each next iteration and stops the iteration
 * when `null` is returned.
 *
 * Returns an empty sequence when [seed] is `null`.
 */
public fun <T: Any> generateSequence(seed: T?, nextFunction: (T) -> T?): Sequence<T> =
    if (seed == null) EmptySequence else GeneratorSequence({ seed }, nextFunction)
