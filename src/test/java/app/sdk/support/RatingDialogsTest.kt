/*
 * Drives the rating and feedback dialogs under Robolectric. It clicks and touches their views,
 * then checks the answer each dialog sends to the game, the Play review flows launched and the
 * Firebase events logged. The helpers always act on the most recently shown dialog, so a step that
 * opens a second dialog moves them onto it. Every click idles the main looper, so click handlers
 * and whatever they post have run before the next assertion.
 */
package app.sdk.support

import android.app.Dialog
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.bravinex.LayaSdk2
import com.google.android.play.core.review.ReviewManager
import org.cocos2dx.javascript.NativeHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import testsupport.GameTest

@RunWith(RobolectricTestRunner::class)
class RatingDialogsTest : GameTest() {
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()
    /**
     * Looks the id up only in the latest dialog, and fails with a null-pointer error if that
     * dialog lacks the view.
     */
    private fun <T : View> v(id: Int): T = dialog().findViewById(id)!!
    private fun click(id: Int) = v<View>(id).performClick().also { idle() }

    /** Opens the star dialog (its own layout) and picks [stars], then Continue. */
    private fun rate(stars: Int): Dialog {
        LayaSdk2.ratingDialog()
        idle()
        val star = dialog()
        // Continue with no star picked must be ignored.
        click(R.id.btn_continue)
        assertTrue("no star yet: stays open", star.isShowing)
        // The ids are listed in star order, so stars 1 to 5 map to indexes 0 to 4.
        click(listOf(R.id.star_1, R.id.star_2, R.id.star_3, R.id.star_4, R.id.star_5)[stars - 1])
        click(R.id.btn_continue)
        assertFalse(star.isShowing)
        return star
    }

    @Test
    fun fourStarsGoToPlayReviewAsLike() {
        val flows = ReviewManager.launchedFlows
        rate(4)
        // Four stars launch exactly one in-app review flow, counted by the review double's
        // launchedFlows.
        assertEquals(flows + 1, ReviewManager.launchedFlows)
        // The answer joins type, rate and msg with spaces. Four stars answer like with an empty
        // message, hence the trailing space.
        assertEquals("like 4 ", call("ratingDialogCallback").run { "${get("type")} ${get("rate")} ${get("msg")}" })
        // The star path logs googlePlayMark and feedback events and no other kind.
        assertEquals(setOf("googlePlayMark", "feedback"), firebase.map { it.first }.toSet())
    }

    @Test
    fun threeStarsAskForFeedbackAsDislike() {
        // Three stars close the star dialog and open a separate feedback dialog that shows the
        // chosen rating.
        val star = rate(3)
        val feedback = dialog()
        assertNotSame(star, feedback)
        // The feedback dialog fills stars up to the rating with the platform's on drawable and
        // leaves the rest off.
        assertEquals(android.R.drawable.star_big_on, shadowOf(v<ImageView>(R.id.star_3).drawable).createdFromResId)
        assertEquals(android.R.drawable.star_big_off, shadowOf(v<ImageView>(R.id.star_4).drawable).createdFromResId)
        v<EditText>(R.id.et_feedback).setText("  too hard ")
        click(R.id.btn_submit)
        // The feedback text is trimmed before it is sent, so "  too hard " arrives as "too hard".
        assertEquals("dislike 3 too hard", call("ratingDialogCallback").run { "${get("type")} ${get("rate")} ${get("msg")}" })
        // Exit answers dislike too, without a message.
        rate(2)
        // Exit closes the feedback dialog and still answers with the star rating.
        click(R.id.btn_exit)
        assertEquals("dislike 2 ", call("ratingDialogCallback").run { "${get("type")} ${get("rate")} ${get("msg")}" })
    }

    @Test
    fun gotoGooglePlayMarkLaunchesReview() {
        val flows = ReviewManager.launchedFlows
        NativeHelper.gotoGooglePlayMark()
        idle()
        assertEquals(flows + 1, ReviewManager.launchedFlows)
        // The review launch is logged as googlePlayMark with state success.
        assertEquals("success", firebase.single { it.first == "googlePlayMark" }.second!!.getString("state"))
    }

    @Test
    fun feedbackDialogTakesHalfStarsAndText() {
        NativeHelper.feedbackDialog()
        idle()
        val d = dialog()
        click(R.id.btn_submit)
        // Submitting with neither rating nor text shows a toast and leaves the dialog open.
        assertEquals("Please provide a rating or description", ShadowToast.getTextOfLatestToast())
        assertTrue(d.isShowing)
        val star3 = v<ImageView>(R.id.star_3)
        val t = SystemClock.uptimeMillis()
        // A touch a quarter of the way across the third star counts as half of it, so the rating
        // is 2 + 0.5 = 2.5.
        star3.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, star3.width / 4f, 1f, 0))
        assertEquals("Your rating: 2.5", v<TextView>(R.id.tv_rating).text.toString())
        val res = listOf(R.id.star_2, R.id.star_3, R.id.star_4).map { shadowOf(v<ImageView>(it).drawable).createdFromResId }
        // At 2.5, star 2 is full, star 3 is half and star 4 is empty.
        assertEquals(listOf(R.drawable.ic_star_filled, R.drawable.ic_star_half, R.drawable.ic_star_empty), res)
        v<EditText>(R.id.et_feedback).setText("ads too long")
        click(R.id.btn_submit)
        assertFalse(d.isShowing)
        // Submit closes the dialog and sends the half-star rating with the text unchanged.
        assertEquals("2.5 ads too long", call("feedbackDialogCallback").run { "${get("rate")} ${get("msg")}" })
    }
}
