/*
 * Runs a block restricted to yield as a pull iterator. hasNext resumes the block until yield
 * stores a value and suspends, or until the block finishes. The iterator is also the block's
 * completion, so finishing sets done, and an exception thrown by the block is rethrown out of the
 * hasNext call that resumed it. setNextStep must hand over the block's starting continuation
 * before the first hasNext, or the first resume finds no step.
 */
package app.sequences

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.RestrictsSuspension
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.resume

/**
 * The receiver of a [buildSequence] block: [yield] hands a value to the iterator and suspends the
 * block until the next value is asked for.
 */
@RestrictsSuspension
public abstract class SequenceBuilder<in T> internal constructor() {
    public abstract suspend fun yield(value: T)
}

/**
 * Steps the block's coroutine on demand; it is also the coroutine's completion, which ends the
 * iteration.
 */
internal class SequenceBuilderIterator<T> : SequenceBuilder<T>(), Iterator<T>, Continuation<Unit> {
    private var nextStep: Continuation<Unit>? = null
    private var nextValue: T? = null
    private var hasValue = false
    private var done = false

    fun setNextStep(step: Continuation<Unit>) {
        nextStep = step
    }

    override fun hasNext(): Boolean {
        while (!hasValue && !done) {
            // Until the block yields or completes, a suspension leaves its continuation in
            // nextStep; clearing it first means each continuation is resumed only once.
            val step = nextStep!!
            nextStep = null
            step.resume(Unit)
        }
        return hasValue
    }

    override fun next(): T {
        if (!hasNext()) throw NoSuchElementException()
        hasValue = false
        @Suppress("UNCHECKED_CAST")
        val value = nextValue as T
        nextValue = null
        return value
    }

    override suspend fun yield(value: T) {
        nextValue = value
        hasValue = true
        // Returning COROUTINE_SUSPENDED gives control back to the step.resume call in hasNext;
        // resuming the stored continuation later carries on just after this yield.
        return suspendCoroutineUninterceptedOrReturn { continuation ->
            nextStep = continuation
            COROUTINE_SUSPENDED
        }
    }

    override fun resumeWith(result: Result<Unit>) {
        done = true
        result.getOrThrow()
    }

    override val context: CoroutineContext
        get() = EmptyCoroutineContext
}
