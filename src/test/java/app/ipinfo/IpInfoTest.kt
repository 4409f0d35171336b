package app.ipinfo

import android.os.Process
import app.sdk.support.GsonProvider
import kotlinx.coroutines.job
import org.cocos2dx.javascript.NativeHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowProcess
import testsupport.GameTest
import testsupport.StandInServer

@RunWith(RobolectricTestRunner::class)
class IpInfoTest : GameTest() {
    private val server get() = StandInServer.server

    /** Lets start-up's own check finish, then asks once and waits for the answer. */
    private fun ipInfo(): JSONObject {
        // The lookup counts as settled once the IpInfoServices scope has no child jobs left.
        val settled = { IpInfoServices.scope.coroutineContext.job.children.none() }
        // Round 0 waits out any lookup already running, clears the calls and starts one. Round 1
        // waits for that request to finish before the callback is read.
        repeat(2) {
            await(settled)
            if (it == 0) { calls.clear(); NativeHelper.getIpInfo() }
        }
        return call("getIpInfoCallback")
    }

    @Test
    fun getIpInfoAnswersWhatTheServerSees() {
        val answer = ipInfo()
        assertTrue(answer.getBoolean("result"))
        val data = answer.getJSONObject("data")
        assertEquals("127.0.0.1", data.getString("ip"))
        assertEquals("US", data.getString("country"))
        assertEquals("US", GsonProvider.ipInfo?.country)
        // A US answer must leave the process running.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun serverCodeAndTransportErrorAnswerFailure() {
        server.forcedCodes["api/v1/ip_info"] = 7
        try {
            val answer = ipInfo()
            // The forced code 7 comes back as the answer's code, with result false and an empty
            // message.
            assertEquals(listOf(false, 7, ""), listOf(answer["result"], answer["code"], answer["msg"]))
        } finally {
            server.forcedCodes.remove("api/v1/ip_info")
        }
        val port = server.port
        // With the server stopped, the request fails at the transport level and is answered with
        // code -1. The finally block listens again on the same port so later tests still reach it.
        server.stop()
        try {
            val answer = ipInfo()
            assertEquals(listOf(false, -1), listOf(answer["result"], answer["code"]))
        } finally {
            server.listen(port)
        }
    }
}
