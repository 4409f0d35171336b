/*
 * Checks the notification path from end to end: the permission request the game makes through the
 * bridge, FCM data messages that post a notification, the tap that opens RA and then the game
 * activity, and the new token passed to AppsFlyer. The helpers read state that GameTest collects:
 * `calls` holds the callbacks sent to the game and `firebase` holds the analytics events. `push`
 * builds a new FcmService and gives it a RemoteMessage built from key-value pairs. Posted
 * notifications are read back from the shadow NotificationManager.
 */
package com.bravinex.firebase

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.os.Build
import app.sdk.support.AdjustLifecycleTracker
import com.appsflyer.AppsFlyerLib
import com.bravinex.LayaSdk2
import com.google.firebase.messaging.RemoteMessage
import example.ExampleGameActivity
import org.cocos2dx.javascript.NativeHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import testsupport.GameTest

@RunWith(RobolectricTestRunner::class)
class NotificationsTest : GameTest() {
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * The answers the game receives to the permission request, in order, taken from the boolean
     * `result` field of each callback's data. An empty list means no answer was sent.
     */
    private fun results() = calls.filter { it.first == "requestPostNotificationsPermissionCallback" }.map { it.second.getBoolean("result") }
    /**
     * Every push builds a new service instance, so no state held in the service links two pushes.
     */
    private fun push(vararg data: Pair<String, String>) =
        Robolectric.buildService(FcmService::class.java).create().get().onMessageReceived(RemoteMessage(mapOf(*data)))

    @Test
    fun permissionRequestIsAnsweredThroughTheGameActivity() {
        // The request goes through NativeHelper, but the bound game activity is the one that asks
        // for the permission. Nothing reaches the game until that activity receives the result.
        NativeHelper.requestPostNotificationsPermission()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(POST_NOTIFICATIONS), request.requestedPermissions.toList())
        assertEquals(emptyList<Boolean>(), results())
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        // ExampleGameActivity watches for request code 9999. A grant result of 0 is
        // PERMISSION_GRANTED, so the activity fires the waiting ready callback and the game
        // receives `true`.
        activity.onRequestPermissionsResult(9999, request.requestedPermissions, intArrayOf(0))
        assertEquals(listOf(true), results())
    }

    @Test
    fun permissionBranches() {
        // Denied: no answer reaches the game.
        LayaSdk2.requestPostNotificationsPermission()
        // -1 is PERMISSION_DENIED, so the activity only prints the denial and the list of results
        // stays empty.
        activity.onRequestPermissionsResult(9999, arrayOf(POST_NOTIFICATIONS), intArrayOf(-1))
        assertEquals(emptyList<Boolean>(), results())
        AdjustLifecycleTracker.currentActivity = null
        LayaSdk2.requestPostNotificationsPermission()
        // Below API 33 there is no POST_NOTIFICATIONS runtime permission. The finally block puts
        // SDK_INT back to 35 even if the call throws.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        try {
            LayaSdk2.requestPostNotificationsPermission()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
        AdjustLifecycleTracker.currentActivity = activity
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        LayaSdk2.requestPostNotificationsPermission()
        // The three answers come, in order, from the call with no current activity (false), the
        // call on API 32 (true) and the call with the permission already granted (true). The
        // denied request added nothing.
        assertEquals(listOf(false, true, true), results())
    }

    @Test
    fun dataMessageOfTypeZeroPostsANotificationThatOpensTheApp() {
        // The permission is granted first because, as otherMessagesPostNothing shows, a type-0
        // message posts nothing without it.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        push("type" to "0", "id" to "7", "title" to "Gift", "body" to "Come back")
        val n = notifications.single()
        assertEquals("Gift", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Come back", n.extras.getString(Notification.EXTRA_TEXT))
        // Receiving the message logs notificationProcess and posting it logs pushView, and both
        // events carry the message id.
        assertEquals(listOf("notificationProcess", "pushView"), firebase.map { it.first })
        assertTrue(firebase.all { it.second!!.getString("id") == "7" })
        // Sending the content intent and idling the looper starts RA. Robolectric only records the
        // start and does not create the activity, so the test builds RA from that intent.
        n.contentIntent.send()
        idle()
        val open = shadowOf(app).nextStartedActivity
        assertEquals(RA::class.java.name, open.component!!.className)
        Robolectric.buildActivity(RA::class.java, open).setup()
        // RA reports the tap as pushClick with the same id. Because RA is the root of its task, it
        // then starts the game activity.
        assertEquals("pushClick" to "7", firebase.last().let { it.first to it.second!!.getString("id") })
        assertEquals(ExampleGameActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // Over the app's own task, RA only reports the click.
        val overApp = Robolectric.buildActivity(RA::class.java, open)
        // When RA is not the task root, as when it opens above the running app, it logs a second
        // pushClick and starts nothing.
        shadowOf(overApp.get()).setIsTaskRoot(false)
        overApp.setup()
        assertEquals(2, firebase.count { it.first == "pushClick" })
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun otherMessagesPostNothing() {
        // Without the permission, a type-0 message is still processed and logs
        // notificationProcess, but no notification is posted and no pushView is logged.
        push("type" to "0", "id" to "1", "title" to "t", "body" to "b")
        assertEquals(listOf("notificationProcess"), firebase.map { it.first })
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        // After the grant, a message of another type, a message that carries af-uinstall-tracking
        // and a message with no type each post nothing and log nothing, so the event list keeps
        // its single entry.
        push("type" to "1", "id" to "2", "title" to "t", "body" to "b")
        push("af-uinstall-tracking" to "1", "type" to "0")
        push("id" to "3")
        assertTrue(notifications.isEmpty())
        assertEquals(1, firebase.size)
    }

    @Test
    fun newTokenGoesToAppsFlyer() {
        // A new FCM token is registered with AppsFlyer as the uninstall token.
        Robolectric.buildService(FcmService::class.java).create().get().onNewToken("fcm-token-1")
        assertEquals("fcm-token-1", AppsFlyerLib.getInstance().uninstallToken)
    }
}
