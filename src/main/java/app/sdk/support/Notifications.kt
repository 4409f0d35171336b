/*
 * Posts one high-priority, silent recall notification whose tap carries the id extra through a
 * PendingIntent, then logs pushView to FirebaseAdLogger. It checks the notification permission
 * first, creates the channel where the platform has channels, then builds and posts the
 * notification. Any exception from these steps is caught and printed.
 */
package app.sdk.support

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.ads.FirebaseAdLogger
import com.bravinex.LayaInitProvider
import com.bravinex.firebase.RA
import res.Drawables
import java.util.UUID

/**
 * Returns without posting when the POST_NOTIFICATIONS check does not report granted.
 */
fun showNotification(id: String, title: String, body: String) {
    val context = LayaInitProvider.application!!
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
        return
    }
    val intent = Intent(context, RA::class.java)
    intent.putExtra("id", id)

    // FLAG_IMMUTABLE keeps the extras fixed once the intent is handed to the system.
    val flags = PendingIntent.FLAG_IMMUTABLE
    // A random request code keeps each PendingIntent distinct, so one notification's id extra is
    // not reused by another.
    val contentIntent = PendingIntent.getActivity(
        context,
        UUID.randomUUID().hashCode(),
        intent,
        flags
    )

    val channelId = "channel_Id_recall"
    // The channel's visible name is the same string as its id.
    val channelName = channelId

    val importance = NotificationManager.IMPORTANCE_HIGH

    try {
        // Channels exist only from API 26; on older versions the builder's channel id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, channelName, importance)
            // The channel has high importance but is silent: no sound, vibration, lights or badge.
            channel.setSound(null, null)
            channel.enableVibration(false)
            channel.enableLights(false)
            channel.setShowBadge(false)

            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creating an existing channel again does not reset its sound or importance, so edits
            // to these settings do not reach installs that already have the channel.
            notificationManager.createNotificationChannel(channel)
        }

        // PRIORITY_MAX takes effect only where channels do not exist.
        val builder: NotificationCompat.Builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(Drawables.notificationIcon)
            .setWhen(System.currentTimeMillis())
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(contentIntent)

        val notification = builder.build()

        // Every non-numeric id maps to 0, so such notifications replace one another.
        val notificationId = id.toIntOrNull() ?: 0
        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.notify(notificationId, notification)

        // pushView is logged only after notify returned without throwing.
        val b = Bundle()
        b.putString("id", id)
        FirebaseAdLogger.logEvent("pushView", b)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
