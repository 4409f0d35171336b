/*
 * Asks for POST_NOTIFICATIONS on Android 13 and later from the activity tracked by
 * AdjustLifecycleTracker and reports through CallbackDispatcher under
 * "requestPostNotificationsPermissionCallback". When the permission is already held, the true
 * result goes through a readyCallback stored on CocosUtilHolder. When a system request is made,
 * that callback stays in place for the permission result to fire elsewhere. On older versions, or
 * with no current activity, a result is dispatched at once.
 */
package com.bravinex

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.billing.CallbackDispatcher
import app.sdk.support.AdjustLifecycleTracker
import app.sdk.support.CocosUtilHolder
import app.sdk.support.ConfigReader

/**
 * 功能：
 * 1. 动态申请通知权限
 * 2. 监听权限请求回调
 */
object NotificationPermissions {
    /**
     * Both flags are read once, when the object is first touched, and need
     * LayaInitProvider.application to be set already, or the !! throws.
     */
    @JvmField
    val isDebug = ConfigReader.getBoolean(
        LayaInitProvider.application!!,
        "LAYA_SDK_IS_DEBUG", false
    )
    @JvmField
    val isDebugMax = ConfigReader.getBoolean(
        LayaInitProvider.application!!,
        "LAYA_SDK_DEBUG_MAX", false
    )

    /**
     * 请求 Android 13+ 发送通知权限
     */
    @JvmStatic
    fun requestPostNotificationsPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // With no tracked activity, false is dispatched without asking.
            val activity: Activity? = AdjustLifecycleTracker.currentActivity
            if (activity != null) {
                val requestPermissions = arrayOf(Manifest.permission.POST_NOTIFICATIONS)

                // Installed before the check, it stays set while a system request is pending and
                // is replaced on each call.
                CocosUtilHolder.readyCallback = object : CocosUtilHolder.ReadyCallback {
                    override fun onReady() {
                        CallbackDispatcher.dispatch(
                            "requestPostNotificationsPermissionCallback",
                            mapOf("result" to true)
                        )
                    }
                }

                // 权限检查
                val missing = mutableListOf<String>()
                // Only ungranted permissions are collected; with one entry, missing is either
                // empty or holds POST_NOTIFICATIONS.
                for (perm in requestPermissions) {
                    if (ContextCompat.checkSelfPermission(activity, perm)
                        != PackageManager.PERMISSION_GRANTED
                    ) {
                        missing.add(perm)
                    }
                }

                if (missing.isNotEmpty()) {
                    val deniedPermissions = mutableListOf<String>()
                    for (perm in missing) {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)) {
                            deniedPermissions.add(perm)
                        }
                    }

                    // Request code 9999; the grant result arrives in the activity's
                    // onRequestPermissionsResult, and nothing is dispatched here.
                    ActivityCompat.requestPermissions(
                        activity,
                        missing.toTypedArray(),
                        9999
                    )
                } else {
                    // Already granted: the callback fires with true immediately and is then
                    // cleared, so a later trigger cannot fire it again.
                    CocosUtilHolder.readyCallback?.onReady()
                    CocosUtilHolder.readyCallback = null
                }
            } else {
                CallbackDispatcher.dispatch(
                    "requestPostNotificationsPermissionCallback",
                    mapOf("result" to false)
                )
            }
        } else {
            // 小于 Android 13 直接返回 true
            CallbackDispatcher.dispatch(
                "requestPostNotificationsPermissionCallback",
                mapOf("result" to true)
            )
        }
    }
}
