/*
 * Checks that a recreated MainActivity restores its WebView from the saved state instead of
 * loading the start URL again.
 */
package com.melsazo.app

import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class StateTest : FinzoTestBase() {

    @Test
    fun recreatedActivityRestoresTheWebViewInsteadOfLoadingAgain() {
        start()
        shadowOf(activity.webView).pushEntryToHistory("https://app-portal.example/app/invoices")
        val state = Bundle()
        controller.saveInstanceState(state).pause().stop().destroy()
        // Building with the saved bundle hands it to onCreate, as a recreation after a
        // configuration change would.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup(state)
        idle()
        assertEquals("https://app-portal.example/app/invoices", activity.webView.url)
        // The last loaded URL is the restored history entry, not the start page.
        assertEquals("https://app-portal.example/app/invoices", loadedUrl)
    }
}
