/*
 * Tests the behaviour NativeHelper handles by itself: failures in ad calls that it catches,
 * clipboard copies through the bound activity, logging events with JSON properties to
 * ThinkingData, and common properties merged across calls. It uses GameTest's game setup for
 * `app`, `activity` and the recorded events that `tdNames` reads.
 */
package org.cocos2dx.javascript

import android.content.ClipboardManager
import cn.thinkingdata.analytics.TDAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.GameTest

@RunWith(RobolectricTestRunner::class)
class NativeHelperTest : GameTest() {
    /**
     * The text of the first clip item, or null when nothing was copied.
     */
    private fun clip() = app.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text

    /** The bridge's calls reaching the SDK are checked in each part's tests; here its own fallbacks. */
    @Test
    fun bridgeKeepsItsFallbacks() {
        // A non-numeric ad id is caught; a load that throws (null ids) gives -1.
        assertFalse(NativeHelper.isAdReady("abc"))
        assertEquals(-1, NativeHelper.loadInterstitialAd(null, null, false))
        assertEquals(-1, NativeHelper.loadRewardVideoAd2(null, null, null, false))
    }

    @Test
    fun copyTextUsesTheBoundActivity() {
        NativeHelper.bindActivity(null)
        // With no bound activity, the copy is dropped without an error and the clipboard stays
        // empty.
        NativeHelper.copyText("lost")
        assertNull(clip())
        NativeHelper.bindActivity(activity)
        NativeHelper.copyText("invite-42")
        assertEquals("invite-42", clip().toString())
    }

    @Test
    fun logSEventSendsToThinkingData() {
        NativeHelper.logSEvent("open", "")
        // Malformed JSON drops the whole event. An empty string sends the event with null
        // properties.
        NativeHelper.logSEvent("bad", "{oops")
        NativeHelper.logSEvent("buy", """{"gold":5}""")
        assertEquals(listOf("open", "buy"), tdNames())
        assertNull(TDAnalytics.recordedEvents[0].second)
        assertEquals(5, TDAnalytics.recordedEvents[1].second!!.getInt("gold"))
    }

    @Test
    fun logSCommonEventMergesIntoCommonProps() {
        NativeHelper.logSCommonEvent("""{"ch":"a","lv":1}""")
        // Later calls overwrite the keys they contain (lv goes from 1 to 2) and keep the others
        // (ch stays "a"). JSON that cannot be parsed changes nothing.
        NativeHelper.logSCommonEvent("""{"lv":2}""")
        NativeHelper.logSCommonEvent("{oops")
        val props = NativeHelper.buildCommonProps()
        assertEquals("a", props.getString("ch"))
        assertEquals(2, props.getInt("lv"))
    }
}
