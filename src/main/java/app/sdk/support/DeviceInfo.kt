/*
 * Small device and app queries: Android id, MD5 hex, version code, language, VPN detection and
 * byte-to-hex. Every function that needs a context takes it from LayaInitProvider.application and
 * throws if that is null.
 */
package app.sdk.support

import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import com.bravinex.LayaInitProvider
import java.net.NetworkInterface
import java.security.MessageDigest
import java.util.Collections

fun getAndroidId(): String {
    val context = LayaInitProvider.application!!
    val id = Settings.Secure.getString(
        context.contentResolver,
        Settings.Secure.ANDROID_ID
    )
    // A null ANDROID_ID becomes an empty string.
    return id ?: ""
}

fun md5(input: String): String {
    return try {
        val digest = MessageDigest.getInstance("MD5")
        // toByteArray encodes in UTF-8, so the same text always gives the same 32-character hex
        // string.
        val hashBytes = digest.digest(input.toByteArray())
        // Each byte becomes two lowercase hex digits, 32 characters in all; any failure gives an
        // empty string.
        hashBytes.joinToString("") { "%02x".format(it) }
    } catch (e: Exception) {
        ""
    }
}

fun getVersionCode(): Long {
    val context = LayaInitProvider.application!!
    val pm = context.packageManager
    return try {
        val pi = pm.getPackageInfo(context.packageName, 0)
        // longVersionCode exists from API 28 and carries versionCodeMajor in its upper 32 bits.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pi.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            pi.versionCode.toLong()
        }
    } catch (e: PackageManager.NameNotFoundException) {
        // -1 marks a missing package; real version codes are positive.
        e.printStackTrace()
        -1L
    }
}

fun getLanguage(): String {
    val context = LayaInitProvider.application!!
    val resources = context.resources
    // locales needs API 24; returns the first locale's language code, such as "en".
    return resources.configuration.locales[0].language
}

/**
 * Looks only at network interface names, not at which network carries traffic.
 */
fun isVpnActive(): Boolean {
    return try {
        val interfaces = NetworkInterface.getNetworkInterfaces()
        val ifs = Collections.list(interfaces)
        // The first matching interface returns true; interfaces are checked in the order the
        // system lists them.
        for (nif in ifs) {
            val nm = nif.name.lowercase()
            // Matching is by substring, so "tun0" or "ppp0" count; any error reads as no VPN.
            if (nm.contains("tun") || nm.contains("pptp") || nm.contains("ppp") ||
                nm.contains("vpn") || nm.contains("wg") || nm.contains("wireguard")
            ) {
                return true
            }
        }
        false
    } catch (e: Exception) {
        false
    }
}

/**
 * Negative bytes format as their unsigned value, so -1 gives "ff".
 */
fun toHex(b: Byte): CharSequence = "%02x".format(b)
