/*
 * Gates Android logging on canLog and splits each message into chunks of at most 3800 characters,
 * so long text is written as several consecutive entries under the same tag. canLog runs on every
 * call, so outside debug builds each log call also performs a package lookup.
 */
package com.bravinex.util

import android.content.pm.PackageInfo

import com.bravinex.LayaInitProvider
import com.bravinex.NotificationPermissions

import kotlin.text.Regex

object LogUtil {
    @JvmStatic
    fun canLog(): Boolean {
        var version = "unknown"
        // Always enable logging in debug builds
        if (NotificationPermissions.isDebug) {
            return true
        }
        // A null application makes the !! throw, and the empty catch leaves version as unknown.
        try {
            val pInfo: PackageInfo =
                LayaInitProvider.application!!.packageManager.getPackageInfo(
                    LayaInitProvider.application!!.packageName,
                    0
                )
            pInfo.versionName?.let { version = it }
        } catch (e: Exception) {
        }
        // The version is checked, but logging stays off outside debug builds
        Regex("""\d+\.\d+\.\d+""").matches(version)
        return false
    }

    @JvmStatic
    fun d(tag: String, msg: String) {
        if (canLog()) {
            var remaining = msg
            // Logcat truncates entries of around 4 KB, so text is split: an 8000-character message
            // prints as 3800, 3800 and 400 characters, and an empty message prints nothing.
            val chunkSize = 3800
            while (remaining.isNotEmpty()) {
                val chunk = if (remaining.length > chunkSize) remaining.substring(
                    0,
                    chunkSize
                ) else remaining
                android.util.Log.d(tag, chunk)
                // Taking the tail after the chunk makes remaining shrink by 3800 each pass until
                // it is empty, so the loop always ends.
                remaining =
                    if (remaining.length > chunkSize) remaining.substring(chunkSize) else ""
            }
        }
    }

    @JvmStatic
    fun v(tag: String, msg: String) {
        if (canLog()) {
            var remaining = msg
            // Same chunking as d, written at verbose level.
            val chunkSize = 3800
            while (remaining.isNotEmpty()) {
                val chunk = if (remaining.length > chunkSize) remaining.substring(
                    0,
                    chunkSize
                ) else remaining
                android.util.Log.v(tag, chunk)
                remaining =
                    if (remaining.length > chunkSize) remaining.substring(chunkSize) else ""
            }
        }
    }

    @JvmStatic
    fun e(tag: String, msg: String) {
        if (canLog()) {
            var remaining = msg
            // Same chunking, at error level; since canLog returns false outside debug builds,
            // errors are dropped there too.
            val chunkSize = 3800
            while (remaining.isNotEmpty()) {
                val chunk = if (remaining.length > chunkSize) remaining.substring(
                    0,
                    chunkSize
                ) else remaining
                android.util.Log.e(tag, chunk)
                remaining =
                    if (remaining.length > chunkSize) remaining.substring(chunkSize) else ""
            }
        }
    }

    @JvmStatic
    fun w(tag: String, msg: String) {
        if (canLog()) {
            var remaining = msg
            // Same chunking, at warning level.
            val chunkSize = 3800
            while (remaining.isNotEmpty()) {
                val chunk = if (remaining.length > chunkSize) remaining.substring(
                    0,
                    chunkSize
                ) else remaining
                android.util.Log.w(tag, chunk)
                remaining =
                    if (remaining.length > chunkSize) remaining.substring(chunkSize) else ""
            }
        }
    }
}
