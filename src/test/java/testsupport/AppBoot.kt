/*
 * Gives tests and the example host the start-up a device performs: it creates each provider the
 * manifest declares, using that provider's ProviderInfo, then returns the application.
 */
package testsupport

import android.app.Application
import android.content.ContentProvider
import android.content.pm.PackageManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/**
 * Starts the content providers that the manifest declares, as Android does when the app's process
 * starts (Robolectric creates a manifest provider only when something first resolves it). For the
 * SDK that is LayaInitProvider, whose onCreate runs the whole start-up.
 */
object AppBoot {
    fun start(): Application {
        val app = RuntimeEnvironment.getApplication()
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS)
        // A manifest without providers gives null here, so nothing is created. Creating each
        // provider with its manifest info gives it its declared authority.
        info.providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
        return app
    }
}
