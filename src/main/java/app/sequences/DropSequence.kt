package app.sequences

/**
 * A sequence that returns values from the underlying [sequence], except given number of values from the start.
 *
 * @constructor Creates a sequence that skips the first [count] values of the original sequence.
 */
internal class DropSequence<T>(
    private val sequence: Sequence<T>,
    private val count: Int
) : Sequence<T>, DropTakeSequence<T> {

    /**
     * A count of zero is allowed and yields every value.
     */
    init {
        require(count >= 0) { "count must be non-negative, but was $count." }
    }

    // A negative sum means count + n overflowed
    override fun drop(n: Int): Sequence<T> =
        (count + n).let { n1 -> if (n1 < 0) DropSequence(this, n) else DropSequence(sequence, n1) }

    /**
     * Dropping count and then taking n is the window [count, count + n). For example, count 2 and
     * n 3 gives SubSequence(sequence, 2, 5), which holds elements 2 to 4.
     */
    override fun take(n: Int): Sequence<T> =
        (count + n).let { n1 -> if (n1 < 0) TakeSequence(this, n) else SubSequence(sequence, count, n1) }

    override fun iterator(): Iterator<T> = object : Iterator<T> {
        val iterator = sequence.iterator()
        var left = count

        /** Skips the remaining leading values of the underlying sequence */
        private fun drop() {
            // Skipping happens once because left stays 0 afterwards. A source shorter than count
            // yields nothing.
            while (left > 0 && iterator.hasNext()) {
                iterator.next()
                left--
            }
        }

        override fun next(): T {
            drop()
            return iterator.next()
        }

        override fun hasNext(): Boolean {
            drop()
            return iterator.hasNext()
        }
    }
}
