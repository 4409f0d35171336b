// Stand-in for Play in-app review (com.google.android.play.core.review), for runs and tests here:
// Google Play (the app store) is not on these machines. The review flow completes without a UI.
package com.google.android.play.core.review

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

object ReviewManagerFactory {
    @JvmStatic
    fun create(context: Context): ReviewManager {
        Log.d(ReviewManager.TAG, "create for ${context.packageName}")
        return ReviewManager()
    }
}

class ReviewManager internal constructor() {
    fun requestReviewFlow(): Task<ReviewInfo> {
        Log.d(TAG, "requestReviewFlow")
        // This always succeeds, while Play can fail the request with a ReviewException.
        return TaskCompletionSource<ReviewInfo>().apply { setResult(ReviewInfo()) }.task
    }

    fun launchReviewFlow(activity: Activity, reviewInfo: ReviewInfo): Task<Void> {
        Log.d(TAG, "launchReviewFlow from ${activity.javaClass.name}")
        // This completes at once and no review dialog ever shows.
        launchedFlows++
        return TaskCompletionSource<Void>().apply { setResult(null) }.task
    }

    companion object {
        internal const val TAG = "PlayReview"

        /** Stand-in only: how many review flows were launched in this process. */
        @Volatile
        @JvmStatic
        var launchedFlows = 0
            private set
    }
}

class ReviewInfo internal constructor()

class ReviewException(val errorCode: Int) : Exception("Review error $errorCode")
