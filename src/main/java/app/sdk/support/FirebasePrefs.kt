/*
 * Reads and writes the install time and Firebase token in the launcher preferences; a missing
 * token reads as an empty string.
 */
package app.sdk.support

internal fun getInstallTime(default: Long): Long = LauncherPrefs.prefs.getLong("install_time", default)

internal fun setInstallTime(value: Long) {
    LauncherPrefs.prefs.edit()?.putLong("install_time", value)?.apply()
}

internal fun getFirebaseToken(): String = LauncherPrefs.prefs.getString("firebaseToken", "").orEmpty()

internal fun setFirebaseToken(value: String) {
    LauncherPrefs.putString("firebaseToken", value)
}
