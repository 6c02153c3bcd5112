/*
 * Checks the activity's link rule. URLs on the app's host or its subdomains stay in the WebView,
 * while any other host opens in an "Open with" chooser. Popups opened through window.open follow
 * the same rule. A notification intent sent to a running activity loads only a path, or a URL on
 * the app's host.
 */
package com.melsazo.app

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LinkTest : FinzoTestBase() {

    /**
     * The next started activity must be a chooser titled "Open with" that wraps a view of url.
     */
    private fun assertOpenedOutside(url: String) {
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Open with", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        assertEquals(url, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.dataString)
    }

    @Test
    fun finzoLinksStayAndOthersOpenInAChooser() {
        start()
        assertFalse(webClient.shouldOverrideUrlLoading(activity.webView, request("https://app-portal.example/app/x")))
        // A subdomain over http also stays in the WebView, so this rule checks the host, not the
        // scheme.
        assertFalse(webClient.shouldOverrideUrlLoading(activity.webView, request("http://pay.app-portal.example/")))
        assertNull(shadowOf(activity).nextStartedActivity)

        // A host that merely begins with the app's host name counts as another host and opens
        // outside.
        assertTrue(webClient.shouldOverrideUrlLoading(activity.webView, request("https://app-portal.example.evil.test/")))
        assertOpenedOutside("https://app-portal.example.evil.test/")
    }

    @Test
    fun popupLinksFollowTheSameRule() {
        start()
        // The transport carries the popup WebView created by the chrome client back to the caller.
        val transport = activity.webView.WebViewTransport()
        val created = shadowOf(activity.webView).webChromeClient
            .onCreateWindow(activity.webView, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport))
        assertTrue(created)
        val popup: WebView = transport.webView
        // A popup link on the app's host ends up loaded in the main WebView, which is what
        // loadedUrl reads.
        shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, request("https://app-portal.example/app/popup"))
        assertEquals("https://app-portal.example/app/popup", loadedUrl)

        val other = transport.webView
        shadowOf(other).webViewClient.shouldOverrideUrlLoading(other, request("https://bank.example/pay"))
        assertOpenedOutside("https://bank.example/pay")
    }

    @Test
    fun notificationTapWhileRunningLoadsFinzoUrlsOnly() {
        start()
        // A relative path is resolved against the app's https origin.
        controller.newIntent(Intent().putExtra("finzo_notification_url", "/app/orders/3"))
        assertEquals("https://app-portal.example/app/orders/3", loadedUrl)

        // Another host, and a scheme-relative URL to another host, are both ignored, so the last
        // loaded URL does not change.
        controller.newIntent(Intent().putExtra("url", "https://elsewhere.example/app"))
        controller.newIntent(Intent().putExtra("url", "//elsewhere.example/app"))
        assertEquals("https://app-portal.example/app/orders/3", loadedUrl)
    }
}
