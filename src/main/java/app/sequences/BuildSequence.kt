package app.sequences

import kotlin.coroutines.intrinsics.createCoroutineUnintercepted

/**
 * Creates a sequence that returns values yielded by the [block] function using the [SequenceBuilder] receiver.
 * The [block] function is called every time the iterator of this sequence is requested, and the iterator steps execution
 * of the [block] function.
 *
 * The sequence can be iterated multiple times, each time starting the [block] function anew.
 */
public fun <T> buildSequence(block: suspend SequenceBuilder<T>.() -> Unit): Sequence<T> {
    // Each iterator() call builds a new iterator and coroutine, which is why repeated iteration
    // restarts the block.
    return Sequence { buildIterator(block) }
}

/**
 * Creates an iterator that steps execution of the [block] function.
 */
public fun <T> buildIterator(block: suspend SequenceBuilder<T>.() -> Unit): Iterator<T> {
    val iterator = SequenceBuilderIterator<T>()
    // The iterator is both the yield receiver and the completion. The coroutine is created
    // suspended, so none of block runs here.
    val nextStep = block.createCoroutineUnintercepted(receiver = iterator, completion = iterator)
    iterator.setNextStep(nextStep)
    return iterator
}
