package res

import app.sdk.support.R

/**
 * Drawable resources of the SDK.
 */
object Drawables {
    /** The notification's small icon. */
    val notificationIcon = R.drawable.notification_icon
}
