/*
 * Feeds WebViewClient errors and ConnectivityManager callbacks to MainActivity and checks which
 * error screen appears. Each kind of failure has its own title, and the WebView is hidden while
 * the screen shows. Retry, or a returning network, hides the screen and reloads the WebView once.
 */
package com.melsazo.app

import android.net.ConnectivityManager
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import android.webkit.WebViewClient
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ErrorScreenTest : FinzoTestBase() {

    /**
     * The error container's visibility tells whether any error screen is up, whatever its title.
     */
    private fun errorShown() = activity.findViewById<View>(R.id.errorContainer).visibility == View.VISIBLE

    private fun errorTitle() = activity.findViewById<TextView>(R.id.errorTitle).text.toString()

    @Test
    fun loadErrorShowsItsScreenAndRetryReloads() {
        start()
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "lookup failed"
        }
        // A host lookup failure for the main frame gives the load error title.
        webClient.onReceivedError(activity.webView, request("https://app-portal.example/app"), error)
        idle()
        assertEquals("Unable to load FINZO", errorTitle())
        assertEquals(View.GONE, activity.webView.visibility)

        activity.findViewById<View>(R.id.retryButton).performClick()
        idle()
        assertEquals(false, errorShown())
        assertEquals(1, shadowOf(activity.webView).reloadInvocations)
    }

    @Test
    fun serverAndSslErrorsShowTheirScreensOnlyForTheMainFrame() {
        start()
        val notFound = WebResourceResponse("text/html", "utf-8", 404, "Not Found", emptyMap(), null)
        webClient.onReceivedHttpError(activity.webView, request("https://app-portal.example/x"), notFound)
        val serverError = WebResourceResponse("text/html", "utf-8", 500, "Server Error", emptyMap(), null)
        webClient.onReceivedHttpError(activity.webView, request("https://app-portal.example/x.js", false), serverError)
        idle()
        // Neither a 404 on the main frame nor a 500 on a script request brings up the screen.
        assertEquals(false, errorShown())

        // The same 500 on the main frame does show the unavailable screen.
        webClient.onReceivedHttpError(activity.webView, request("https://app-portal.example/x"), serverError)
        idle()
        assertEquals("FINZO is temporarily unavailable", errorTitle())

        var cancelled = false
        // Only cancel is overridden, to record whether the client refuses the connection.
        val handler = object : SslErrorHandler() {
            override fun cancel() {
                cancelled = true
            }
        }
        // The error itself is null, so the client needs no details from it to cancel and show the
        // secure connection screen.
        webClient.onReceivedSslError(activity.webView, handler, null)
        idle()
        assertTrue(cancelled)
        assertEquals("Secure connection failed", errorTitle())
    }

    @Test
    fun lostNetworkShowsOfflineAndItsReturnReloads() {
        start()
        val manager = context.getSystemService(ConnectivityManager::class.java)
        // Takes the callbacks the activity registered, to call them as the system would.
        val callbacks = shadowOf(manager).networkCallbacks
        // Capabilities go offline before onLost is sent; the active network object stays non-null,
        // because setOnline changes only its capabilities.
        setOnline(false)
        callbacks.forEach { it.onLost(manager.activeNetwork!!) }
        idle()
        assertEquals("No internet connection", errorTitle())

        setOnline(true)
        // onAvailable with validated internet hides the screen and reloads exactly once.
        callbacks.forEach { it.onAvailable(manager.activeNetwork!!) }
        idle()
        assertEquals(false, errorShown())
        assertEquals(1, shadowOf(activity.webView).reloadInvocations)
    }
}
