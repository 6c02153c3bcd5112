/*
 * Checks what the activity loads at launch: the default app URL, or a notification's URL on the
 * app's host. The splash stays until the first page finishes, and nothing is loaded while offline.
 */
package com.melsazo.app

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class StartTest : FinzoTestBase() {

    @Test
    fun startLoadsTheAppUrlOrANotificationsFinzoUrl() {
        start()
        assertEquals("https://app-portal.example/app", loadedUrl)
        // The splash stays up until the first page finishes.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.splashContainer).visibility)
        loadPage()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.splashContainer).visibility)
        assertEquals(View.VISIBLE, activity.webView.visibility)

        // "target_url" is accepted at launch as well as the other URL keys.
        start { putExtra("target_url", "https://app-portal.example/app/invoices/7") }
        assertEquals("https://app-portal.example/app/invoices/7", loadedUrl)
    }

    @Test
    fun offlineStartShowsNoInternetAndLoadsNothing() {
        setOnline(false)
        // Offline, the URL extra is not loaded, and the no-internet screen replaces the splash.
        start { putExtra("url", "https://elsewhere.example/") }
        assertNull(loadedUrl)
        assertEquals("No internet connection", activity.findViewById<TextView>(R.id.errorTitle).text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.splashContainer).visibility)
    }
}
