package com.melsazo.app

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test

class StartTest : FinzoTestBase() {

    @Test
    fun startLoadsTheAppUrlOrANotificationsFinzoUrl() {
        start()
        assertEquals("https://app-portal.example/app", loadedUrl)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.splashContainer).visibility)

        start { putExtra("target_url", "https://app-portal.example/app/invoices/7") }
        assertEquals("https://app-portal.example/app/invoices/7", loadedUrl)
    }
}
