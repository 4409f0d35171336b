// Stand-in for the Facebook SDK's AppEventsLogger, for runs and tests here. It records each
// application activated (only once the stand-in FacebookSdk has started) and logs under the tag
// "Facebook".
package com.facebook.appevents

import android.app.Application
import android.util.Log
import com.facebook.FacebookSdk
import java.util.concurrent.CopyOnWriteArrayList

class AppEventsLogger private constructor() {
    companion object {
        private const val TAG = "Facebook"

        /** Applications activated, in order. */
        val activatedApps = CopyOnWriteArrayList<Application>()

        @JvmStatic
        fun activateApp(application: Application) {
            if (!FacebookSdk.isInitialized()) {
                Log.e(TAG, "activateApp ignored: sdk not initialized")
                return
            }
            Log.d(TAG, "activateApp ${application.packageName}")
            activatedApps.add(application)
        }
    }
}
