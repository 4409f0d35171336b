/*
 * Lazy sequence wrappers: TakeSequence stops after a count and SubSequence yields an index window,
 * each making a fresh iterator over the wrapped sequence for every iteration.
 */
package app.sequences

/**
 * A sequence that can give a shifted ([drop]) or shortened ([take]) view of itself.
 */
internal interface DropTakeSequence<T> : Sequence<T> {
    fun drop(n: Int): Sequence<T>
    fun take(n: Int): Sequence<T>
}

/**
 * The first [count] values of [sequence].
 */
internal class TakeSequence<T>(
    private val sequence: Sequence<T>,
    private val count: Int
) : Sequence<T> {
    override fun iterator(): Iterator<T> = object : Iterator<T> {
        val iterator = sequence.iterator()
        var left = count

        // Checking left first means the wrapped iterator is not asked again once count is reached;
        // a count of 0 or less gives an empty sequence.
        override fun hasNext(): Boolean = left > 0 && iterator.hasNext()

        override fun next(): T {
            if (left <= 0) throw NoSuchElementException()
            left--
            return iterator.next()
        }
    }
}

/**
 * The values of [sequence] at positions [startIndex] (inclusive) to [endIndex] (exclusive).
 */
internal class SubSequence<T>(
    private val sequence: Sequence<T>,
    private val startIndex: Int,
    private val endIndex: Int
) : Sequence<T> {
    override fun iterator(): Iterator<T> = object : Iterator<T> {
        val iterator = sequence.iterator()
        var position = 0

        private fun skip() {
            // Skipping runs on the first hasNext; a source shorter than startIndex stops early and
            // yields nothing.
            while (position < startIndex && iterator.hasNext()) {
                iterator.next()
                position++
            }
        }

        override fun hasNext(): Boolean {
            skip()
            return position < endIndex && iterator.hasNext()
        }

        override fun next(): T {
            if (!hasNext()) throw NoSuchElementException()
            // With startIndex 2 and endIndex 5 over 0..9, skip moves position to 2, and three next
            // calls yield 2, 3 and 4 and raise position to 5, which ends the window.
            position++
            return iterator.next()
        }
    }
}
