/*
 * Checks back handling in MainActivity. With web history, back steps the WebView back. Without
 * history, or while the offline error screen shows, back opens an exit confirmation whose positive
 * button finishes the activity.
 */
package com.melsazo.app

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class BackTest : FinzoTestBase() {

    /**
     * Takes the most recent dialog and fails unless its title is the exit prompt, so some other
     * dialog cannot make a test pass.
     */
    private fun exitDialog(): AlertDialog {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Exit FINZO?", dialog.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        return dialog
    }

    @Test
    fun backGoesBackInHistoryElseAsksToExit() {
        start()
        shadowOf(activity.webView).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)

        shadowOf(activity.webView).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        // The dialog is shown through the main looper, so it only exists after idling.
        idle()
        exitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backOnTheErrorScreenAsksToExit() {
        setOnline(false)
        start()
        // History is available here, yet no goBack is expected below: the error screen takes
        // precedence over web history.
        shadowOf(activity.webView).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertTrue(exitDialog().isShowing)
        assertEquals(0, shadowOf(activity.webView).goBackInvocations)
    }
}
