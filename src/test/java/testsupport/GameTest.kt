/*
 * Base class for Robolectric tests of the example game. Each test keeps the order setup needs: the
 * game server first, then app start-up, then the activity built through resume, and only then the
 * LayaSdk callback, so calls holds decoded JSON from after launch only. Tests drive the main
 * looper through idle and await, and read results through calls, call, firebase and tdNames.
 */
package testsupport

import android.os.Looper
import cn.thinkingdata.analytics.TDAnalytics
import com.bravinex.LayaCallback
import com.bravinex.LayaSdk
import com.google.firebase.analytics.FirebaseAnalytics
import example.ExampleGameActivity
import java.net.URLDecoder
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Boots the app, opens the example game's activity and records the game callbacks (decoded JSON).
 * Clears the Firebase and ThinkingData stand-ins' events first.
 */
abstract class GameTest {
    /**
     * A copy-on-write list, so a callback added while call or await is reading it never throws
     * ConcurrentModificationException.
     */
    val calls = CopyOnWriteArrayList<Pair<String?, JSONObject>>()
    lateinit var activity: ExampleGameActivity
    val app get() = RuntimeEnvironment.getApplication()
    val firebase get() = FirebaseAnalytics.getInstance(app).events

    @Before
    fun boot() {
        StandInServer.start()
        AppBoot.start()
        activity = Robolectric.buildActivity(ExampleGameActivity::class.java).setup().get()
        LayaSdk.addCallback(object : LayaCallback {
            override fun callback(type: String?, data: String?) {
                calls += type to JSONObject(URLDecoder.decode(data, "UTF-8"))
            }
        })
        idle()
        firebase.clear()
        TDAnalytics.recordedEvents.clear()
    }

    fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Waits up to about 8 s for work on other threads, running the main looper meanwhile. */
    fun await(cond: () -> Boolean) {
        // 200 rounds of (20 ms looper time + 20 ms sleep) make 8000 ms; a condition that is
        // already true returns before any idling.
        repeat(200) { if (cond()) return; idle(20); Thread.sleep(20) }
        throw AssertionError("timed out")
    }

    /** The last callback of this type. */
    fun call(type: String) = calls.last { it.first == type }.second

    /** Names of the events the SDK's own channel (ThinkingData) received. */
    fun tdNames() = TDAnalytics.recordedEvents.map { it.first }
}
