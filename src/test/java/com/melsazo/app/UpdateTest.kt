/*
 * Robolectric tests drive the in-app update flow end to end. A config JSON passed through
 * native("onAppUpdateConfig") produces an AlertDialog. Accepting it enqueues a DownloadManager
 * request whose id, APK path and version code are stored in the "finzo_update_manager"
 * preferences. A finished download is checked against the installed app's signing key before an
 * installer or unknown-sources settings intent starts. downloadFinishes must follow updateNow,
 * because it reads the download_id that updateNow's click stores.
 */
package com.melsazo.app

import android.Manifest
import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.shadows.ShadowToast

class UpdateTest : FinzoTestBase() {

    private val config = """{"update_available":true,"latest_version_code":2,"latest_version_name":"2.1 beta/x",
        "download_available":true,"apk_url":"https://app-portal.example/FINZO.apk","release_notes":"Faster invoices"}"""
    /**
     * These are getters, so each access asks the current context again rather than caching a
     * value.
     */
    private val downloads get() = context.getSystemService(DownloadManager::class.java)
    private val state get() = context.getSharedPreferences("finzo_update_manager", Context.MODE_PRIVATE)
    /**
     * The file name comes from latest_version_name: "2.1 beta/x" becomes "2.1_beta_x", with the
     * space and slash turned into underscores, as the destination assertion in the first test
     * checks.
     */
    private val apk get() = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "FINZO-2.1_beta_x.apk")

    @Before
    fun androidsPartOfTheUpdate() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Android's download ids start at 1; Robolectric's first is 0.
        downloads.enqueue(DownloadManager.Request(android.net.Uri.parse("https://app-portal.example/other")))
        // The installed package is signed with "0a0b", the same as downloadFinishes' default key,
        // so a default download passes the signature check.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signingInfo = signedBy("0a0b")
    }

    private fun signedBy(key: String) =
        SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(key))) }

    private fun offer(json: String = config): AlertDialog? {
        native("onAppUpdateConfig", json)
        idle()
        // getLatestDialog keeps returning the last dialog once one has shown, so a null here only
        // proves nothing was shown if no earlier dialog exists in the test.
        return ShadowDialog.getLatestDialog() as AlertDialog?
    }

    private fun title(dialog: AlertDialog) = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    private fun updateNow() {
        start()
        loadPage()
        offer()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** Android's part: DownloadManager finishes the APK, signed by the given key. */
    private fun downloadFinishes(status: Int, key: String = "0a0b", broadcast: Boolean = true) {
        apk.writeText("apk")
        shadowOf(context.packageManager).setPackageArchiveInfo(
            apk.path, PackageInfo().apply { packageName = context.packageName; signingInfo = signedBy(key) })
        // -1 means nothing was stored; getRequest would then find no request, so updateNow must
        // have run first.
        val id = state.getLong("download_id", -1)
        // The status is set on the shadow request so the app's own DownloadManager query sees it.
        // broadcast = false models a download that finishes while no receiver is listening.
        shadowOf(shadowOf(downloads).getRequest(id)).status = status
        if (broadcast) {
            context.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        }
        idle()
    }

    private fun assertInstallerOpened() {
        // nextStartedActivity consumes the intent it returns, so calling this twice checks two
        // separate starts.
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("com.melsazo.app.fileprovider", installer.data!!.authority)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // Without the read grant the installer could not open the FileProvider content URI.
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun updateNowDownloadsVerifiesAndOpensTheInstaller() {
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        start()
        loadPage()
        val dialog = offer()!!
        assertEquals("FINZO update available", title(dialog))
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(message.contains("Version 2.1 beta/x") && message.contains("Faster invoices"))
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        // The request id is 1 because the @Before step already used id 0.
        val request = shadowOf(shadowOf(downloads).getRequest(1))
        assertEquals("https://app-portal.example/FINZO.apk", request.uri.toString())
        assertEquals(apk.path, request.destination.path)
        assertEquals(1, state.getLong("download_id", -1))
        assertEquals(apk.absolutePath, state.getString("apk_path", ""))
        // This stored 2 is the config's latest_version_code, later compared with the installed
        // version.
        assertEquals(2, state.getLong("version_code", 0))

        downloadFinishes(DownloadManager.STATUS_SUCCESSFUL)
        assertInstallerOpened()
    }

    @Test
    fun requiredUpdateCannotBePutOffAndOnlyTrustedValidConfigsAreShown() {
        start()
        // A config delivered while a page from elsewhere.example is loaded shows no dialog.
        loadPage("https://elsewhere.example/app")
        assertNull(offer())
        loadPage()
        // Malformed JSON shows nothing, and so does update_available false, even with a higher
        // version code.
        assertNull(offer("{"))
        assertNull(offer("""{"update_available":false,"latest_version_code":5}"""))

        val required = offer("""{"update_available":true,"force_update":true,"latest_version_code":3,"apk_url":"http://app-portal.example/a.apk"}""")!!
        assertEquals("FINZO update required", title(required))
        assertEquals(View.GONE, required.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        assertFalse(shadowOf(required).isCancelable)
        // A second required config, using the update_required key, yields the same dialog instance
        // rather than a new one.
        assertSame(required, offer("""{"update_available":true,"update_required":true,"latest_version_code":3}"""))

        assertEquals("Close app", required.getButton(DialogInterface.BUTTON_POSITIVE).text)
        required.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // In the required dialog the positive button reads "Close app" and finishes the activity
        // instead of downloading.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun installWaitsForTheUnknownAppsPermissionAndOnResumeReopensADismissedInstaller() {
        shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
        updateNow()
        downloadFinishes(DownloadManager.STATUS_SUCCESSFUL)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.melsazo.app", settings.dataString)
        // Without the permission, resuming starts nothing.
        controller.pause().resume()
        idle()
        assertNull("back without the permission, settings stay closed", shadowOf(activity).nextStartedActivity)

        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        controller.pause().resume()
        idle()
        assertInstallerOpened()
        // The user backs out of the installer; the next resume opens it again.
        controller.pause().resume()
        idle()
        assertInstallerOpened()
    }

    @Test
    fun failedOrUnverifiedDownloadsAreDroppedWithAToast() {
        updateNow()
        // Key "0c0d" differs from the installed "0a0b", so the file is deleted and apk_path is
        // removed.
        downloadFinishes(DownloadManager.STATUS_SUCCESSFUL, key = "0c0d")
        assertEquals("Downloaded FINZO update could not be verified.", ShadowToast.getTextOfLatestToast())
        assertFalse(apk.exists())
        assertFalse(state.contains("apk_path"))

        // The activity is destroyed so the second updateNow begins from a fresh start.
        controller.pause().stop().destroy()
        updateNow()
        // The failure is reported even without the completion broadcast, and download_id is
        // cleared.
        downloadFinishes(DownloadManager.STATUS_FAILED, broadcast = false)
        assertEquals("FINZO update download failed. Please try again.", ShadowToast.getTextOfLatestToast())
        assertFalse(state.contains("download_id"))
    }

    @Test
    fun restartedAppCarriesOnThePendingUpdateAndCleansUpOnceInstalled() {
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        updateNow()
        controller.pause().stop().destroy()
        // The download completes while the activity is destroyed, so only the next start can pick
        // it up.
        downloadFinishes(DownloadManager.STATUS_SUCCESSFUL, broadcast = false)

        start()
        assertInstallerOpened()

        controller.pause().stop().destroy()
        // The installed version code now equals the stored version_code of 2, so start treats the
        // update as installed and removes the APK and state.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).longVersionCode = 2
        start()
        assertFalse(apk.exists())
        assertFalse(state.contains("version_code"))
    }
}
