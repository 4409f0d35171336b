/*
 * Shows three in-app rating dialogs and starts the Play in-app review flow, reporting results to
 * AnalyticsManager and CallbackDispatcher. The Async and post helpers take
 * AdjustLifecycleTracker.currentActivity, or a passed activity, and post dialog creation to the
 * main looper. showRatingDialog collects a half-step star rating and free text in one dialog and
 * dispatches "feedbackDialogCallback". showStarRatingDialog takes a whole-star rating and routes
 * it: four or five stars launch the Play review, and lower ratings post showDislikeFeedbackDialog.
 * Both branches dispatch "ratingDialogCallback", the low one only from the feedback dialog's
 * buttons. Each dialog keeps its rating in a local captured by its listeners, so no state outlives
 * a dialog.
 */
package app.sdk.support

import analytics.AnalyticsManager

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import app.billing.CallbackDispatcher

import com.google.android.play.core.review.ReviewException
import com.google.android.play.core.review.ReviewManagerFactory
import com.bravinex.util.LogUtil


private const val TAG = "layaSdk"

/**
 * Returns without any request when no current activity is tracked. The request completes
 * asynchronously, and "googlePlayMark" is logged with state "success" before the flow is launched,
 * so that event means the request succeeded, not that a review was written.
 */
fun  launchGooglePlayReview() {
    LogUtil.d(TAG,"launchGooglePlayRateDialog")
    val activity = AdjustLifecycleTracker.currentActivity ?: run {
        LogUtil.e(TAG, "launchGooglePlayRateDialog failed: activity is null")
        return
    }
    val reviewManager = ReviewManagerFactory.create(activity)
    val request = reviewManager.requestReviewFlow()

    request.addOnCompleteListener { task ->
        if (task.isSuccessful) {
            LogUtil.d(TAG, "requestReviewFlow success")
            val bundle = Bundle()
            bundle.putString("state", "success")
            AnalyticsManager.logEventWithBundle("googlePlayMark", bundle)
            val reviewInfo = task.result
            val flow = reviewManager.launchReviewFlow(activity, reviewInfo)
            flow.addOnCompleteListener { _ ->
                LogUtil.d(TAG, "launchReviewFlow completed")
            }
        } else {
            // On failure only the error code is logged, and nothing goes to analytics or to
            // callbacks.
            val errorCode = (task.exception as ReviewException).errorCode
            LogUtil.e(TAG, "requestReviewFlow failed: errorCode=$errorCode")
        }
    }
}

/**
 * The activity is read on the calling thread before posting, so the dialog attaches to whichever
 * activity was current at call time. A null activity drops the request without a log.
 */
fun showRatingDialogAsync() {
    val activity = AdjustLifecycleTracker.currentActivity ?: return
    Handler(Looper.getMainLooper()).post {
        showRatingDialog(activity )
    }
}

/**
 * Posting runs the dialog on the main thread as a later message, so a click handler that calls
 * this finishes first.
 */
fun postFeedbackDialog(activity: Activity, rating: Int) {
    Handler(Looper.getMainLooper()).post {
        showDislikeFeedbackDialog(activity, rating)
    }
}

fun showRatingDialog(activity: Activity)  {
    val dialog = Dialog(activity)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.setContentView(R.layout.dialog_rating)

    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

    // Sets a 20 dp side margin in pixels. At density 2.0 on a 1080 px screen the margin is 40 px
    // and the window width is 1000 px.
    val margin = (20 * activity.resources.displayMetrics.density).toInt()
    val screenWidth = activity.resources.displayMetrics.widthPixels

    dialog.window?.attributes?.apply {
        width = screenWidth - margin * 2
        // Assigning the attributes object back to the window is what applies the changed width.
        dialog.window?.attributes = this
    }

    // requireNoNulls throws if the layout lacks any of the five star views, as the !! lookups
    // below do for the text and input views.
    val stars= arrayOf<ImageView?>(
        dialog.findViewById<ImageView>(R.id.star_1),
        dialog.findViewById<ImageView>(R.id.star_2),
        dialog.findViewById<ImageView>(R.id.star_3),
        dialog.findViewById<ImageView>(R.id.star_4),
        dialog.findViewById<ImageView>(R.id.star_5)
    ).requireNoNulls()
    val tvRating = dialog.findViewById<TextView>(R.id.tv_rating)!!
    val etFeedback = dialog.findViewById<EditText>(R.id.et_feedback)!!
    // Every star's listener updates this one local. 0.0f means no rating
    // yet, and touched values run from 0.5 to 5.0 in half steps.
    var rate = 0f

    for (index in 0..4) {
        // Returning true on ACTION_DOWN keeps the later MOVE events of the same gesture coming to
        // this star, so dragging re-rates only within the star first touched.
        stars[index].setOnTouchListener { _, event ->
            val x = event.x
            val viewWidth = stars[index].width
            when(event.action) {
                // viewWidth is an Int, so half width uses integer division. On an 80 px star at
                // index 2, x = 30 gives 2.5 and x = 40 gives 3.0.
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE->{
                    // Touching the left half of a star selects half a star
                    rate = index + if (x < viewWidth / 2) 0.5f else 1.0f
                    updateStarViews(stars, tvRating, rate)
                    true
                }
                MotionEvent.ACTION_UP ->{
                    false
                }
                else -> {
                    false
                }
            }
        }

    }

    dialog.findViewById<View>(R.id.btn_close)?.setOnClickListener { dialog.dismiss() }
    dialog.findViewById<View>(R.id.btn_exit)?.setOnClickListener { dialog.dismiss() }
    dialog.findViewById<View>(R.id.btn_submit)?.setOnClickListener {
        val feedbackMsg = etFeedback.text.toString().trim()
        // Submitting needs a rating or non-blank text. The text is trimmed first, so spaces alone
        // count as empty.
        if (rate == 0.0f && feedbackMsg.length==0) {
            Toast.makeText(activity, "Please provide a rating or description", Toast.LENGTH_SHORT).show()
            return@setOnClickListener
        }
        // A zero rating is sent as "0" rather than "0.0", and any other value keeps its float
        // form, such as "3.5".
        val rateStr = if (rate==0.0f) 0.toString() else rate.toString()
        // Blank feedback goes to analytics as null, while the callback map below carries it as an
        // empty string.
        AnalyticsManager.logFeedback(false,rateStr, feedbackMsg.takeIf { it.isNotEmpty() })
        val feedbackCallback = mapOf(
            "rate" to rateStr,
            "msg" to feedbackMsg
        )
        CallbackDispatcher.dispatch("feedbackDialogCallback", feedbackCallback)
        Toast.makeText(activity, "Feedback submitted successfully", Toast.LENGTH_SHORT).show()
        dialog.dismiss()
    }
    dialog.show()
}

/**
 * Star i stands for the value i+1. It is filled when the rating reaches i+1, half when it reaches
 * i+0.5, and empty otherwise. For 2.5 the first two are filled, the third is half and the last two
 * are empty.
 */
fun updateStarViews(stars: Array<ImageView>, tvRating:TextView, rateValue: Float) {
    for (i in stars.indices) {
        val starValue = i + 1.0f
        when {
            rateValue >= starValue -> stars[i].setImageResource(R.drawable.ic_star_filled)
            rateValue >= starValue - 0.5f -> stars[i].setImageResource(R.drawable.ic_star_half)
            else -> stars[i].setImageResource(R.drawable.ic_star_empty)
        }
    }
    // Uses the same zero check as submission, so the label reads 0 instead of 0.0.
    tvRating.text = "Your rating: ${if (rateValue == 0.0f) 0 else rateValue}"
}

fun showStarRatingDialogAsync() {
    val activity = AdjustLifecycleTracker.currentActivity ?: return
    Handler(Looper.getMainLooper()).post {
        showStarRatingDialog(activity)
    }
}

fun showStarRatingDialog(activity: Activity) {
    val dialog = Dialog(activity)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.setContentView(R.layout.dialog_star_rating)
    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    val stars= arrayOf<ImageView?>(
        dialog.findViewById<ImageView>(R.id.star_1),
        dialog.findViewById<ImageView>(R.id.star_2),
        dialog.findViewById<ImageView>(R.id.star_3),
        dialog.findViewById<ImageView>(R.id.star_4),
        dialog.findViewById<ImageView>(R.id.star_5)
    ).requireNoNulls()
    // Whole-star rating from 1 to 5, where 0 means no star has been tapped yet.
    var rate = 0

    for (index in 0 until 5) {
        // Tapping star index n sets rate to n+1 and lights that star and all to its left. The
        // third star lights three.
        stars[index].setOnClickListener {
            rate = index + 1
            for(i in stars.indices){
                if(i < rate){
                    stars[i].setImageResource(android.R.drawable.star_big_on)
                } else {
                    stars[i].setImageResource(android.R.drawable.star_big_off)
                }
            }
        }
    }

    dialog.findViewById<View>(R.id.btn_exit)?.setOnClickListener { dialog.dismiss() }
    dialog.findViewById<View>(R.id.btn_continue)?.setOnClickListener {
        // Continue does nothing until a star is chosen, and the dialog stays open.
        if(rate == 0) return@setOnClickListener
        dialog.dismiss()
        val rateValue = rate
        // Four stars or more go to the Play review flow, lower ratings ask for feedback
        if(rateValue >= 4){
            launchGooglePlayReview()
            // Analytics and the "like" callback fire right after the review request starts,
            // without waiting for its result.
            AnalyticsManager.logFeedback(true,rate.toString(),null)
            CallbackDispatcher.dispatch("ratingDialogCallback", mapOf(
                "type" to "like",
                "rate" to rate.toString(),
                "msg" to ""
            ))
        }else{
            // Nothing is reported here for low ratings. The result is sent only from the feedback
            // dialog's buttons.
            postFeedbackDialog(activity,rateValue)
        }
    }
    dialog.show()
}
fun showDislikeFeedbackDialog(activity: Activity, rate:Int) {
    val dialog = Dialog(activity)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.setContentView(R.layout.dialog_feedback)
    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    val stars = arrayOf<ImageView?>(
        dialog.findViewById<ImageView>(R.id.star_1),
        dialog.findViewById<ImageView>(R.id.star_2),
        dialog.findViewById<ImageView>(R.id.star_3),
        dialog.findViewById<ImageView>(R.id.star_4),
        dialog.findViewById<ImageView>(R.id.star_5)
    ).requireNoNulls()
    // These stars only display the passed rating, with the first rate stars lit, and they get no
    // listeners.
    stars.forEachIndexed { index, star ->
        if(index < rate){
            star.setImageResource(android.R.drawable.star_big_on)
        }else{
            star.setImageResource(android.R.drawable.star_big_off)
        }
    }
    val feedbackInput = dialog.findViewById<EditText>(R.id.et_feedback)!!

    // Exiting still reports the dislike, with an empty message in both analytics and the callback.
    dialog.findViewById<View>(R.id.btn_exit)?.setOnClickListener {
        AnalyticsManager.logFeedback(false,rate.toString(),"")
        CallbackDispatcher.dispatch("ratingDialogCallback", mapOf(
            "type" to "dislike",
            "rate" to rate.toString(),
            "msg" to ""
        ))
        dialog.dismiss()
    }
    dialog.findViewById<View>(R.id.btn_submit)?.setOnClickListener {
        // Empty text is not checked, so a blank entry sends the same "" message as exit.
        val feedback = feedbackInput.text.toString().trim()
        AnalyticsManager.logFeedback(false,rate.toString(),feedback)
        CallbackDispatcher.dispatch("ratingDialogCallback", mapOf(
            "type" to "dislike",
            "rate" to rate.toString(),
            "msg" to feedback
        ))
        dialog.dismiss()
    }
    dialog.show()
}
