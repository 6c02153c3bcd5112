/*
 * Checks setThemeColor on the page bridge. A valid colour tints the status bar scrim, the status
 * bar and the Retry button. Retry's text is white on #1e88e5 and black on #aabbcc. The colour is
 * kept for the next start, and invalid values leave the current colour unchanged.
 */
package com.melsazo.app

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Test

class ThemeTest : FinzoTestBase() {

    /**
     * Reads the scrim's colour straight from its ColorDrawable background.
     */
    private fun scrimColor() = (activity.findViewById<View>(R.id.statusBarScrim).background as ColorDrawable).color

    private fun retry() = activity.findViewById<Button>(R.id.retryButton)

    @Test
    fun pageColourTintsBarsAndRetryAndIsAppliedAtTheNextStart() {
        start()
        loadPage()
        native("setThemeColor", "#1e88e5")
        idle()
        assertEquals(Color.parseColor("#1e88e5"), scrimColor())
        assertEquals(Color.parseColor("#1e88e5"), retry().backgroundTintList!!.defaultColor)
        assertEquals(Color.WHITE, retry().currentTextColor)
        assertEquals(Color.parseColor("#1e88e5"), activity.window.statusBarColor)

        // A full restart still shows the colour, so it was stored and not just applied to the old
        // views.
        controller.pause().stop().destroy()
        start()
        assertEquals(Color.parseColor("#1e88e5"), scrimColor())
    }

    @Test
    fun shortHexAndRgbAreNormalisedAndInvalidValuesChangeNothing() {
        start()
        loadPage()
        native("setThemeColor", "#ABC")
        idle()
        // Three-digit hex doubles each digit: #ABC becomes #aabbcc.
        assertEquals(Color.parseColor("#aabbcc"), scrimColor())
        assertEquals(Color.BLACK, retry().currentTextColor)

        // The alpha part of rgba is dropped; only the three channels set the colour.
        native("setThemeColor", "rgba(30, 136, 229, 0.5)")
        idle()
        assertEquals(Color.parseColor("#1e88e5"), scrimColor())

        // A colour name, a channel above 255 and an empty string are each rejected.
        for (invalid in listOf("blue", "rgb(300,0,0)", "")) {
            native("setThemeColor", invalid)
        }
        idle()
        assertEquals(Color.parseColor("#1e88e5"), scrimColor())
    }
}
