package testsupport

import app.sdk.support.SdkBaseUrl
import gameserver.StandInGameServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The stand-in game server, started once per JVM (per Robolectric sandbox) on a free 127.0.0.1
 * port. Each start() points SdkBaseUrl and this test's LAYA_SDK_BASE_URL setting, which start-up
 * reads, at it: call it before AppBoot.start() and before anything builds a Retrofit.
 */
object StandInServer {
    lateinit var server: StandInGameServer
        private set

    @Synchronized
    fun start(): StandInGameServer {
        // @Synchronized keeps two callers from both creating a server.
        if (!::server.isInitialized) server = StandInGameServer.start(0)
        val url = "http://127.0.0.1:${server.port}/"
        SdkBaseUrl.baseUrl = url
        val app = RuntimeEnvironment.getApplication()
        // getApplicationInfo answers a copy; the package manager's own record is what start-up reads.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!
            .metaData.putString("LAYA_SDK_BASE_URL", url)
        return server
    }
}
