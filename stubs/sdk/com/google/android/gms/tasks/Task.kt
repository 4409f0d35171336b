// Stand-in for com.google.android.gms.tasks (Google Play services Tasks), for runs and tests here:
// the Task that the Firebase and Play review stand-ins hand back. Listeners run on the main
// looper; a task that completes later runs the listeners added before.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

class Task<TResult> internal constructor() {
    private var complete = false
    private var value: TResult? = null
    private var error: Exception? = null
    private val waiting = mutableListOf<() -> Unit>()

    val isSuccessful: Boolean
        get() = synchronized(this) { complete && error == null }

    @Suppress("UNCHECKED_CAST")
    val result: TResult
        get() = synchronized(this) {
            check(complete) { "Task is not yet complete" }
            // A failed task throws IllegalStateException here, where Play services throws
            // RuntimeExecutionException wrapping the cause.
            error?.let { throw IllegalStateException(it) }
            value as TResult
        }

    val exception: Exception?
        get() = synchronized(this) { error }

    fun addOnCompleteListener(listener: OnCompleteListener<TResult>): Task<TResult> =
        whenDone { listener.onComplete(this) }

    fun addOnSuccessListener(listener: OnSuccessListener<in TResult>): Task<TResult> =
        whenDone { if (isSuccessful) listener.onSuccess(result) }

    private fun whenDone(run: () -> Unit): Task<TResult> {
        val now = synchronized(this) { complete.also { if (!it) waiting.add(run) } }
        if (now) post(run)
        return this
    }

    internal fun finish(result: TResult?, exception: Exception?) {
        val runs = synchronized(this) {
            check(!complete) { "Task is already complete" }
            complete = true
            value = result
            error = exception
            waiting.toList().also { waiting.clear() }
        }
        runs.forEach { post(it) }
    }

    private fun post(run: () -> Unit) {
        Handler(Looper.getMainLooper()).post(run)
    }
}

/** Makes and completes a [Task]. */
class TaskCompletionSource<TResult> {
    val task = Task<TResult>()

    fun setResult(result: TResult?) = task.finish(result, null)

    fun setException(exception: Exception) = task.finish(null, exception)
}

fun interface OnCompleteListener<TResult> {
    fun onComplete(task: Task<TResult>)
}

fun interface OnSuccessListener<TResult> {
    fun onSuccess(result: TResult)
}
