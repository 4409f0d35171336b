/*
 * Trampoline activity opened from a notification tap: it logs a pushClick event with the push id,
 * then closes.
 */
package com.bravinex.firebase

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import app.ads.FirebaseAdLogger

class RA : AppCompatActivity() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val params = Bundle()
        params.putString("id", intent.getStringExtra("id"))
        FirebaseAdLogger.logEvent("pushClick", params)
        // As task root nothing of the app lies beneath, so the launcher screen is started first.
        if (this.isTaskRoot) {
            packageManager.getLaunchIntentForPackage(this.getPackageName())?.apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(this)
            }
        }
        finish()
    }
}
