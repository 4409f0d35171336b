// Stand-in for Firebase's FirebaseApp, for runs and tests here: Firebase needs a Google project's
// configuration and servers that these machines lack. It keeps the app it was started with.
package com.google.firebase

import android.content.Context
import android.util.Log

class FirebaseApp private constructor(val applicationContext: Context) {
    companion object {
        @Volatile
        private var instance: FirebaseApp? = null

        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp? = synchronized(this) {
            // This is never null here, while Firebase gives null when no options are configured.
            instance ?: FirebaseApp(context.applicationContext ?: context).also {
                instance = it
                Log.d("FirebaseApp", "initializeApp ${context.packageName}")
            }
        }
    }
}
