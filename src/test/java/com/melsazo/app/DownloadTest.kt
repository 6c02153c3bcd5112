/*
 * Drives the WebView's download listener directly. An https download is queued in DownloadManager
 * under a sanitised file name, with the given user agent and the page as referer. A data: URL is
 * decoded and written through MediaStore into Downloads, where MediaStoreDouble receives the row
 * and the bytes. Every outcome is reported by toast.
 */
package com.melsazo.app

import android.app.DownloadManager
import android.provider.MediaStore.MediaColumns
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class DownloadTest : FinzoTestBase() {

    private fun download(url: String, disposition: String = "", mime: String = "") =
        shadowOf(activity.webView).downloadListener.onDownloadStart(url, "FinzoTest/1", disposition, mime, 0)

    /**
     * The data-URL save completes on another thread, so this waits up to 200 rounds of 10 ms real
     * sleep plus 50 ms of looper time before failing.
     */
    private fun awaitToast(): String {
        repeat(200) {
            ShadowToast.getTextOfLatestToast()?.let { return it }
            Thread.sleep(10)
            idle(50)
        }
        error("no toast")
    }

    @Test
    fun httpsDownloadIsEnqueuedUnderACleanNameAndOtherSchemesAreRefused() {
        start()
        download("https://app-portal.example/files/7", "attachment; filename=\"Q1 report:v2.pdf\"", "application/pdf")

        val request = shadowOf(shadowOf(context.getSystemService(DownloadManager::class.java)).getRequest(0))
        // The colon is replaced by an underscore, while the space is kept.
        assertEquals("Q1 report_v2.pdf", request.title)
        assertTrue(request.requestHeaders.any { it.first == "User-Agent" && it.second == "FinzoTest/1" })
        // The referer is the start page, because that is the page the activity loaded at launch.
        assertTrue(request.requestHeaders.any { it.first == "Referer" && it.second == "https://app-portal.example/app" })
        assertEquals("Download started: Q1 report_v2.pdf", ShadowToast.getTextOfLatestToast())

        download("ftp://app-portal.example/files/7")
        // Schemes other than https and data are refused with a toast.
        assertEquals("This download type is not supported.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun dataUrlsAreDecodedAndSavedToDownloads() {
        val media = Robolectric.setupContentProvider(MediaStoreDouble::class.java, "media")
        start()
        download("data:image/png;base64,iVBORw0KGgo=", mime = "image/png")

        assertTrue(awaitToast().startsWith("Saved to Downloads: "))
        // Row 0 is the first insert; IS_PENDING 0 shows the row was finalised after its bytes were
        // written.
        assertEquals("image/png", media.rows[0].getAsString(MediaColumns.MIME_TYPE))
        assertTrue(media.rows[0].getAsString(MediaColumns.DISPLAY_NAME).endsWith(".png"))
        assertEquals(0, media.rows[0].getAsInteger(MediaColumns.IS_PENDING))
        assertArrayEquals(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10), media.file(0).readBytes())

        ShadowToast.reset()
        loadPage()
        // The bridge path takes a percent-encoded data URL and a bare name; ".csv" is added from
        // the MIME type.
        native("saveDataUrl", "data:text/csv,a%2Cb%0A1%2C2", "totals", "text/csv")
        assertEquals("Saved to Downloads: totals.csv", awaitToast())
        assertEquals("a,b\n1,2", media.file(1).readText())

        ShadowToast.reset()
        // A data URL with no content gives the failure toast instead of a saved file.
        download("data:,")
        assertEquals("Could not save this generated file.", awaitToast())
    }
}
