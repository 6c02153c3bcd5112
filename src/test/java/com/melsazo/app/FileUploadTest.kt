/*
 * Calls the WebChromeClient's onShowFileChooser as a page's file input would, then answers the
 * started activity through Robolectric. The checks cover how accept types and mode shape the
 * picker intent. They also cover how an image input adds a camera capture into a FileProvider file
 * under cache/finzo_camera, and which URIs reach the page's callback.
 */
package com.melsazo.app

import android.app.Activity
import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.provider.MediaStore
import android.webkit.WebChromeClient.FileChooserParams
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class FileUploadTest : FinzoTestBase() {

    /**
     * Starts as an empty array, not null, so assertNull proves the callback actually ran with
     * null.
     */
    private var chosen: Array<Uri>? = emptyArray()

    /** The page's file input: opens the picker and gives back the intent that it started. */
    private fun fileInput(vararg accept: String, mode: Int = FileChooserParams.MODE_OPEN): Intent {
        // Only mode and accept types vary, and createIntent returns an empty intent, so the picker
        // intent comes from the activity's own logic.
        val params = object : FileChooserParams() {
            override fun getMode() = mode
            override fun getAcceptTypes() = arrayOf(*accept)
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent()
        }
        // The client must return true, which takes over the callback; chosen records what the page
        // would receive.
        assertTrue(shadowOf(activity.webView).webChromeClient.onShowFileChooser(activity.webView, { chosen = it }, params))
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    private fun photos() = File(context.cacheDir, "finzo_camera").listFiles()!!.toList()

    @Test
    fun imageInputOffersPickerAndCameraAndReturnsThePhoto() {
        // Registers an app that answers ACTION_IMAGE_CAPTURE, so the activity finds a camera to
        // offer.
        val camera = ComponentName("com.example.camera", "com.example.camera.Capture")
        shadowOf(context.packageManager).addActivityIfNotPresent(camera)
        shadowOf(context.packageManager).addIntentFilterForActivity(
            camera, IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        start()

        // Both types arrive in one comma-separated string, and the activity splits them.
        val cancelled = fileInput("image/png,image/jpeg")
        // Opening the picker has already created one photo file for the camera to write into.
        assertEquals(1, photos().size)
        // Cancelling returns null to the page and deletes that photo file.
        shadowOf(activity).receiveResult(cancelled, Activity.RESULT_CANCELED, null)
        assertNull(chosen)
        assertEquals(0, photos().size)

        val chooser = fileInput("image/png,image/jpeg")
        val picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/*", picker.type)
        assertArrayEquals(arrayOf("image/png", "image/jpeg"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        // The camera capture is the single extra option in the chooser.
        val capture = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.single()
        val photoUri = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("com.melsazo.app.fileprovider", photoUri.authority)

        // Fills the photo as a camera app would; RESULT_OK with no data intent then returns the
        // photo's URI.
        photos().single().writeBytes(byteArrayOf(1, 2, 3))
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(photoUri), chosen)
    }

    @Test
    fun acceptTypesAndModeShapeThePickerAndEveryChosenUriReturns() {
        start()
        val pdf = fileInput("application/pdf")
        // A single non-image type becomes the picker's type, and MODE_OPEN turns multiple
        // selection off.
        assertEquals("application/pdf", pdf.type)
        assertFalse(pdf.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true))
        val first = Uri.parse("content://docs/1")
        val second = Uri.parse("content://docs/2")
        // first is both the data URI and a clip item, yet it is returned once, followed by second.
        val picked = Intent().setData(first).apply {
            clipData = ClipData.newRawUri("", first).apply { addItem(ClipData.Item(second)) }
        }
        shadowOf(activity).receiveResult(pdf, Activity.RESULT_OK, picked)
        assertArrayEquals(arrayOf(first, second), chosen)

        val mixed = fileInput(".pdf", "text/plain", mode = FileChooserParams.MODE_OPEN_MULTIPLE)
        assertEquals("*/*", mixed.type)
        assertArrayEquals(arrayOf("application/pdf", "text/plain"), mixed.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        assertTrue(mixed.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))

        assertEquals("*/*", fileInput().type)
    }
}
