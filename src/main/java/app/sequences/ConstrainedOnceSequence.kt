package app.sequences

import java.util.concurrent.atomic.AtomicReference

/**
 * Hands out the iterator of [sequence] once; asking again throws [IllegalStateException].
 */
internal class ConstrainedOnceSequence<T>(sequence: Sequence<T>) : Sequence<T> {
    private val sequenceRef = AtomicReference(sequence)

    override fun iterator(): Iterator<T> {
        val sequence = sequenceRef.getAndSet(null) ?: throw IllegalStateException("This sequence can be iterated only once.")
        return sequence.iterator()
    }
}
