/*
 * Exercises the FinzoNative JavaScript bridge through the base class's reflective native() call. A
 * page on the app's https host gets device and app facts, while any other page gets empty strings
 * for the device id, push token and clipboard. Clipboard reads work only for a while after a
 * touch, and shareText opens a share chooser. Each test loads a page first, so the bridge knows
 * which URL is showing.
 */
package com.melsazo.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.view.MotionEvent
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BridgeTest : FinzoTestBase() {

    /**
     * Writes plain text to the system clipboard so readClipboardText has something to return.
     */
    private fun copy(text: String) =
        context.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", text))

    private fun touch() {
        val now = SystemClock.uptimeMillis()
        // A single ACTION_DOWN counts as the user touch that opens the clipboard read window.
        activity.webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
    }

    @Test
    fun trustedPageGetsAppAndDeviceFactsAndOneKeptDeviceId() {
        start()
        loadPage()
        val deviceId = native("getDeviceId") as String
        // Throws unless the id parses as a UUID, which is the assertion here.
        UUID.fromString(deviceId)
        assertEquals(deviceId, native("getDeviceId"))
        assertEquals("1.0", native("getAppVersionName"))
        assertEquals("1", native("getAppVersionCode"))
        assertEquals("Android ${Build.VERSION.RELEASE} (SDK 35)", native("getOsVersion"))
        assertTrue((native("getDeviceModel") as String).endsWith(Build.MODEL))
        assertEquals(Locale.getDefault().toLanguageTag(), native("getLocale"))
        assertEquals(TimeZone.getDefault().id, native("getTimezone"))

        // Destroys and relaunches the activity; getting the same id afterwards shows the id is
        // stored rather than held in memory.
        controller.pause().stop().destroy()
        start()
        loadPage()
        assertEquals(deviceId, native("getDeviceId"))
    }

    @Test
    fun untrustedPagesGetNothingPrivate() {
        // commit writes the token synchronously before the activity starts, so an empty answer
        // below comes from the page check, not from a missing token.
        context.getSharedPreferences("finzo_fcm", Context.MODE_PRIVATE).edit().putString("fcm_token", "token-7").commit()
        copy("secret")
        start()
        // One URL is on the app's host but over http, the other is https on another host; both
        // must be refused.
        for (url in listOf("http://app-portal.example/app", "https://elsewhere.example/app")) {
            loadPage(url)
            // Touching first shows that the empty clipboard answer is due to the page, not to a
            // missing gesture.
            touch()
            assertEquals("", native("getDeviceId"))
            assertEquals("", native("getFcmToken"))
            assertEquals("", native("readClipboardText"))
        }
    }

    @Test
    fun clipboardHelpersAreInstalledAndReadOnlyShortlyAfterATouch() {
        start()
        loadPage()
        // Every later page finish must inject the script that sets up the navigator.clipboard
        // helpers.
        webClient.onPageFinished(activity.webView, "https://app-portal.example/app/next")
        assertTrue(shadowOf(activity.webView).lastEvaluatedJavascript.contains("navigator.clipboard"))

        copy("IBAN 123")
        touch()
        assertEquals("IBAN 123", native("readClipboardText"))
        // Advancing 11 s of looper time closes the read window, so the window is shorter than
        // that.
        idle(11_000)
        assertEquals("", native("readClipboardText"))
    }

    @Test
    fun shareTextOpensAShareChooserAndRefusesBlankContent() {
        start()
        loadPage()
        shadowOf(activity).clearNextStartedActivities()
        assertEquals(true, native("shareText", "Invoice 7", "Please pay", "https://app-portal.example/i/7"))
        idle()
        val chooser = shadowOf(activity).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // Text and URL are joined with one blank line between them, and the title becomes the
        // subject.
        assertEquals("Please pay\n\nhttps://app-portal.example/i/7", send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("Invoice 7", send.getStringExtra(Intent.EXTRA_SUBJECT))

        // Whitespace-only text with an empty URL counts as blank: the call returns false and
        // starts no activity.
        assertEquals(false, native("shareText", "Invoice 7", "  ", ""))
        idle()
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
