package com.melsazo.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start, not a test of the suite: Robolectric is the host and plays only Android's part
 * (Firebase's init provider, an online device, a notification's URL from -Dfinzo.url).
 * Run: mvn -q test -Dtest=FinzoStart [-Dfinzo.url=/app/invoices/7]
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class FinzoStart : FinzoTestBase() {

    @Test
    fun start() {
        start { System.getProperty("finzo.url")?.let { putExtra("finzo_notification_url", it) } }

        // Checks the three views in this order and names the first visible one; throws if none is
        // visible.
        val screen = listOf(R.id.splashContainer to "splash", R.id.errorContainer to "error screen", R.id.webView to "web view")
            .first { activity.findViewById<View>(it.first).visibility == View.VISIBLE }.second
        println("FINZO WebView asked to load: $loadedUrl")
        println("FINZO shows: $screen")

        val decor = activity.window.decorView
        // createBitmap throws on a zero size. The qualifiers give the window its size, and NATIVE
        // graphics make draw() produce real pixels.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // The path is relative to the working directory.
        File("target/finzo-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("FINZO window: target/finzo-start.png")
    }
}
