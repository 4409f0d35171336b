/*
 * Holds one nullable Context as a static field for Java callers.
 */
package app.sdk.support

import android.content.Context

/**
 * The context start-up hands over, for code that has no other way to reach one.
 */
object ContextHolder {
    @JvmField
    var context: Context? = null
}
