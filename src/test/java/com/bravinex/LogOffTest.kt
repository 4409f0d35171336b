/*
 * Checks that turning LAYA_SDK_IS_DEBUG off silences the LayaSdk2 and NativeHelper log bridge. The
 * flag is written into the app's meta-data before AppBoot.start, so it is in place when start-up
 * reads it.
 */
package com.bravinex

import org.cocos2dx.javascript.NativeHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import testsupport.AppBoot

/**
 * LAYA_SDK_IS_DEBUG is read once per process, so this runs in a Robolectric sandbox of its own
 * (the extra instrumented package only makes its configuration differ from the other tests').
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.bravinex.util"])
class LogOffTest {
    @Test
    fun logBridgePrintsNothingWhenDebugIsOff() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
            .putBoolean("LAYA_SDK_IS_DEBUG", false)
        AppBoot.start()
        LayaSdk2.d("game", "1"); LayaSdk2.e("game", "2"); LayaSdk2.w("game", "3")
        NativeHelper.d("game", "4"); NativeHelper.e("game", "5"); NativeHelper.w("game", "6")
        // None of the six calls prints under the caller's tag.
        assertEquals(emptyList<Any>(), ShadowLog.getLogsForTag("game"))
        // NativeHelper still logs its own completion line for w, which shows the call ran and only
        // its output was suppressed.
        assertTrue(ShadowLog.getLogsForTag("NativeHelper").any { it.msg == "w() done" })
    }
}
