/*
 * Checks the push path end to end. A received message posts one notification on an existing
 * channel, and tapping it targets MainActivity and loads the message's URL. A new token reaches
 * the page bridge. The notification permission is requested once, and not again after a restart.
 */
package com.melsazo.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushTest : FinzoTestBase() {

    @Test
    fun messageBecomesANotificationWhoseTapLoadsItsUrl() {
        start()
        // The gcm.n. keys fill the message's notification part (title and body), while "url" is an
        // ordinary data entry.
        val message = Bundle().apply {
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "Invoice paid")
            putString("gcm.n.body", "Invoice 7 was paid.")
            putString("url", "https://app-portal.example/app/invoices/7")
        }
        // setupService creates the service, so onMessageReceived runs with a working context.
        Robolectric.setupService(FinzoFirebaseMessagingService::class.java).onMessageReceived(RemoteMessage(message))

        val manager = context.getSystemService(NotificationManager::class.java)
        val notification = shadowOf(manager).allNotifications.single()
        assertNotNull(manager.getNotificationChannel(notification.channelId))
        assertEquals("Invoice paid", notification.extras.getString(Notification.EXTRA_TITLE))
        // savedIntent is the intent wrapped inside the notification's PendingIntent.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)

        // Delivering the tap intent to the running activity loads the URL it carries.
        controller.newIntent(tap)
        assertEquals("https://app-portal.example/app/invoices/7", loadedUrl)
    }

    @Test
    fun newTokenIsKeptForTheTrustedPage() {
        // The token is stored before any activity exists; the bridge reads it back from
        // preferences.
        Robolectric.setupService(FinzoFirebaseMessagingService::class.java).onNewToken("token-7")
        start()
        loadPage()
        assertEquals("token-7", native("getFcmToken"))
    }

    @Test
    fun notificationPermissionIsAskedOnce() {
        start()
        loadPage()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        loadPage()
        // A second page load makes no new request, so the recorded request is still the same
        // object.
        assertSame(asked, shadowOf(activity).lastRequestedPermission)

        controller.pause().stop().destroy()
        start()
        loadPage()
        // A fresh activity asks nothing, so the earlier request is remembered across activity
        // instances.
        assertNull(shadowOf(activity).lastRequestedPermission)
    }
}
