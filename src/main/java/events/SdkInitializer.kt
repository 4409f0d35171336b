/*
 * An initialization hook whose only effect is a debug log line.
 */
package events

import com.bravinex.util.LogUtil

/**
 * Start-up's first step after the event store is assigned.
 */
object SdkInitializer {
    fun initialize() {
        LogUtil.d("layaSdk", "SdkInitializer initialize")
    }
}
