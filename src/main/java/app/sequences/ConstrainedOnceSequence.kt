/*
 * Wraps a sequence so it can be iterated once; getAndSet on the AtomicReference lets only one
 * caller obtain it, even across threads.
 */
package app.sequences

import java.util.concurrent.atomic.AtomicReference

/**
 * Hands out the iterator of [sequence] once; asking again throws [IllegalStateException].
 */
internal class ConstrainedOnceSequence<T>(sequence: Sequence<T>) : Sequence<T> {
    private val source = AtomicReference(sequence)

    override fun iterator(): Iterator<T> =
        checkNotNull(source.getAndSet(null)) { "Its one iteration was already handed out." }.iterator()
}
