/*
 * A single shared sequence whose iterators are exhausted from the start: hasNext is false and next
 * throws.
 */
package app.sequences

/**
 * A sequence without values.
 */
internal object EmptySequence : Sequence<Nothing> {
    override fun iterator(): Iterator<Nothing> = object : Iterator<Nothing> {
        override fun hasNext(): Boolean = false
        override fun next(): Nothing = throw NoSuchElementException()
    }
}
