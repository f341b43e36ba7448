/*
 * Receives Firebase Cloud Messaging messages and turns any notification payload into a system
 * notification. onMessageReceived logs the sender and any data payload. Only when a notification
 * payload exists does it pass that payload's title and body to showNotification. showNotification
 * builds a notification that opens HomeActivity when tapped, makes sure its channel exists on
 * Android 8.0 and later, and posts it. Data payloads are logged but never shown.
 */
package allen.town.focus.reader.service

import allen.town.focus.reader.R
import allen.town.focus.reader.ui.activity.HomeActivity
import allen.town.focus_common.util.Logger

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {
    private fun showNotification(push_title: String, push_msg: String) {
        val defaultSoundUri =
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val intent = Intent(this, HomeActivity::class.java)
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12 (S) on, and FLAG_ONE_SHOT
        // lets the intent fire only once.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(
            this,
            0 /* Request code */, intent,
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0) or PendingIntent.FLAG_ONE_SHOT
        )
        val notificationManager: NotificationManager
        // A fixed ID means each new push replaces the previously posted notification instead of
        // stacking beside it.
        val notificationID = 0
        val CHANNEL_ID = "firebase_fcm_notification_id"
        val CHANNEL_NAME = "firebase_fcm_notification_name"


        val notificationBuilder: NotificationCompat.Builder =
            NotificationCompat.Builder(
                this,
                CHANNEL_ID
            )
        notificationBuilder.setContentTitle(push_title)
            .setContentText(push_msg)
            .setSmallIcon(R.drawable.logo)
            .setLargeIcon(
                BitmapFactory.decodeResource(
                    resources,
                    R.mipmap.ic_launcher
                )
            )
            .setAutoCancel(true)
            .setSound(defaultSoundUri).setContentIntent(pendingIntent)

        notificationManager =
            getApplicationContext().getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android 8.0. Creating one whose ID is already registered does
        // not make a duplicate, so repeating this on every push keeps a single channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance: Int = NotificationManager.IMPORTANCE_DEFAULT
            val mChannel =
                NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance)
            notificationManager.createNotificationChannel(mChannel)
        }

        notificationManager.notify(
            notificationID,
            notificationBuilder.build()
        )
    }


    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Logger.debug("From: %s", remoteMessage.from)
        // Check if message contains a data payload.
        if (remoteMessage.getData().size > 0) {
            Logger.debug("Message data payload: %s", remoteMessage.getData())
        }

        // Check if message contains a notification payload.
        val notification: RemoteMessage.Notification? = remoteMessage.notification
        if (notification != null) {
            Logger.debug(
                "Message Notification Body: %s",
                notification.body
            )
            // A missing title or body falls back to an empty string rather than skipping the
            // notification.
            val push_title: String = notification.title ?: ""
            val push_msg: String = notification.body ?: ""
            showNotification(push_title, push_msg)
        }
    }
}
