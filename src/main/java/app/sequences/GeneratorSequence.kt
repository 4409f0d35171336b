/*
 * Yields the seed value and then each step's result lazily, computing each position at most once,
 * when hasNext or next first asks for it; the first null ends the iteration.
 */
package app.sequences

/**
 * Starts with [getInitialValue], then applies [getNextValue] to the previous value until a `null`
 * ends it. Each iterator starts over.
 */
internal class GeneratorSequence<T : Any>(
    private val getInitialValue: () -> T?,
    private val getNextValue: (T) -> T?
) : Sequence<T> {
    override fun iterator(): Iterator<T> = object : Iterator<T> {
        var item: T? = null
        var started = false
        var ready = false

        private fun compute() {
            if (ready) return
            // Once item is null the step function is skipped, so the end stays final however often
            // hasNext is called.
            item = if (started) item?.let(getNextValue) else getInitialValue()
            started = true
            ready = true
        }

        override fun hasNext(): Boolean {
            compute()
            return item != null
        }

        override fun next(): T {
            compute()
            val value = item ?: throw NoSuchElementException()
            // Clearing ready makes the following hasNext or next advance to a new value instead of
            // returning this one again.
            ready = false
            return value
        }
    }
}
