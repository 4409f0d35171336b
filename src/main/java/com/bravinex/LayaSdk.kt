/*
 * Gives the host one callback slot and binds ads to an activity, tearing down the state of the
 * previously bound activity first.
 */
package com.bravinex

import ads.mediation.AdManager
import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import app.billing.CallbackDispatcher

object LayaSdk {

    fun addCallback(callback: LayaCallback) {
        // Overwrites any earlier listener, so only one is held.
        CallbackDispatcher.listener = callback
    }

    fun bindLayaActivity(activity: Activity) {
        // Clears the old activity and container, destroys every loaded ad and empties the
        // registry, so no ad tied to the previous activity survives.
        AdManager.currentActivity = null
        AdManager.bannerContainer = null
        AdManager.adsById.values.forEach { ad ->
            ad.loadedAds.forEach { it.destroy() }
        }
        AdManager.adsById.clear()
        AdManager.currentActivity = activity
        // The container is attached at the bottom only when decorView is a FrameLayout; otherwise
        // it exists but is never added to the window.
        AdManager.bannerContainer = FrameLayout(activity)
        (activity.window.decorView as? FrameLayout)?.addView(
            AdManager.bannerContainer,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { gravity = Gravity.BOTTOM }
        )
    }
}
