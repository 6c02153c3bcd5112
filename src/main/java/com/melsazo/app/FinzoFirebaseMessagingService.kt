/*
 * Turns incoming Firebase Cloud Messaging pushes into notifications that reopen MainActivity, and
 * stores each new registration token in the private "finzo_fcm" preferences under "fcm_token".
 * onMessageReceived first makes sure the notification channel exists. It then reads an optional
 * URL from the data payload and puts it on the activity intent as "finzo_notification_url".
 * Finally it wraps that intent in a PendingIntent and posts the notification. The channel helper
 * sits in the companion so it can be called without a service instance.
 */
package com.melsazo.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class FinzoFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        private const val CHANNEL_ID = "finzo_notifications"

        /**
         * Creates the high-importance channel only on API 26 and later; creating a channel whose
         * id already exists does not add a second one, so this can run before every notification.
         */
        fun ensureNotificationChannel(context: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return
            }

            val channel = NotificationChannel(
                CHANNEL_ID,
                "FINZO notifications",
                NotificationManager.IMPORTANCE_HIGH
            )

            context.getSystemService(NotificationManager::class.java)
                ?.createNotificationChannel(channel)
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        getSharedPreferences("finzo_fcm", Context.MODE_PRIVATE)
            .edit()
            .putString("fcm_token", token)
            .apply()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        ensureNotificationChannel(this)

        // "url" wins over "target_url"; with neither, or with a blank value, the tap opens the app
        // with no URL extra.
        val targetUrl = message.data["url"] ?: message.data["target_url"]

        val intent = Intent(this, MainActivity::class.java).apply {
            // SINGLE_TOP with CLEAR_TOP reuses a MainActivity already on top and hands it the
            // intent through onNewIntent, instead of stacking a second copy.
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)

            if (!targetUrl.isNullOrBlank()) {
                putExtra("finzo_notification_url", targetUrl)
            }
        }

        // The same number is both the notification id and the PendingIntent request code.
        // Notifications posted in different milliseconds therefore get separate PendingIntents,
        // and FLAG_UPDATE_CURRENT cannot overwrite an earlier notification's URL.
        val notificationId = System.currentTimeMillis().toInt()

        val pendingIntent = PendingIntent.getActivity(
            this,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_finzo_notification)
            .setContentTitle(message.notification?.title ?: getString(R.string.app_name))
            .setContentText(message.notification?.body)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        getSystemService(NotificationManager::class.java)
            ?.notify(notificationId, notification)
    }
}
