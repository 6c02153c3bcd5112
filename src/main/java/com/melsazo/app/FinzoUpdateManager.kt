/*
 * Reads an update config given as JSON and, when an update is offered, shows a dialog. If the user
 * accepts, the APK is downloaded through DownloadManager into the app's external downloads folder.
 * The download is checked to be signed like the installed app, then handed to the system
 * installer. Two paths report a finished download: a completion broadcast and a main-thread poll.
 * Both lead into handleSuccessfulDownload and then installApk. The download id, APK path and
 * target version code are kept in SharedPreferences so a pending update can be picked up after a
 * restart, while in-memory flags keep installApk from being launched twice. The host activity is
 * expected to call onResume from its own resume and destroy when it goes away.
 */
package com.melsazo.app

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import org.json.JSONObject

/**
 * Bound to one activity, which supplies the context, package manager, dialogs and toasts; polling
 * and dialogs run on the main looper.
 */
class FinzoUpdateManager(
    private val activity: AppCompatActivity
) {

    /**
     * The preference keys below are the only persisted state; clearPendingUpdate removes all three
     * together.
     */
    companion object {
        private const val PREFS = "finzo_update_manager"
        private const val PREF_DOWNLOAD_ID = "download_id"
        private const val PREF_APK_PATH = "apk_path"
        private const val PREF_VERSION_CODE = "version_code"
        private const val APK_MIME = "application/vnd.android.package-archive"
        /**
         * Poll period while a download is pending, paused or running.
         */
        private const val DOWNLOAD_POLL_INTERVAL_MS = 800L
    }

    /**
     * One parsed config; any key missing from the JSON becomes 0, an empty string or false.
     */
    private data class UpdateInfo(
        val latestVersionCode: Long,
        val latestVersionName: String,
        val minimumVersionCode: Long,
        val updateAvailable: Boolean,
        val updateRequired: Boolean,
        val forceUpdate: Boolean,
        val downloadAvailable: Boolean,
        val apkUrl: String,
        val releaseNotes: String
    )

    /**
     * Survives process death, so a download started earlier can still be installed on a later
     * launch.
     */
    private val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val downloadManager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Guards against registering or unregistering the receiver twice.
     */
    private var receiverRegistered = false
    /**
     * Highest version already prompted in this instance; a config for the same or a lower version
     * shows no new dialog.
     */
    private var lastPromptedVersion = 0L
    private var updateDialog: AlertDialog? = null
    private var pendingApkFile: File? = null
    private var pendingVersionCode = 0L
    /**
     * Set while the installer or the unknown-sources settings screen is open, so installApk
     * returns early instead of launching again.
     */
    private var installerLaunchInProgress = false
    /**
     * Tells onResume that the user was sent to settings to allow installs, so the next resume
     * retries the install.
     */
    private var waitingForUnknownSources = false
    /**
     * Download currently being polled; -1 means no polling.
     */
    private var pollingDownloadId = -1L

    /**
     * Acts only on completion broadcasts whose id equals the saved download id, so other apps'
     * downloads and stale ids are ignored.
     */
    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return

            val completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
            val savedId = prefs.getLong(PREF_DOWNLOAD_ID, -1L)
            if (completedId <= 0L || completedId != savedId) return

            handleDownloadFinished(completedId)
        }
    }

    /**
     * Re-posts itself until the download reaches a final state; it reads pollingDownloadId on each
     * run, so stopDownloadPolling setting -1 ends the chain.
     */
    private val downloadPollRunnable = object : Runnable {
        override fun run() {
            val activeDownloadId = pollingDownloadId
            if (activeDownloadId <= 0L) return

            // A status of 0 (unknown row or query error) falls into the else branch and keeps
            // polling.
            when (queryDownloadStatus(activeDownloadId)) {
                DownloadManager.STATUS_PENDING,
                DownloadManager.STATUS_PAUSED,
                DownloadManager.STATUS_RUNNING -> {
                    mainHandler.postDelayed(this, DOWNLOAD_POLL_INTERVAL_MS)
                }

                // The broadcast can report the same success; stopping the poll here and the
                // installer flag in installApk keep a second install launch from following.
                DownloadManager.STATUS_SUCCESSFUL -> {
                    stopDownloadPolling()
                    handleSuccessfulDownload(activeDownloadId)
                }

                DownloadManager.STATUS_FAILED -> {
                    stopDownloadPolling()
                    clearPendingUpdate()
                    showMessage("FINZO update download failed. Please try again.")
                }

                else -> {
                    mainHandler.postDelayed(this, DOWNLOAD_POLL_INTERVAL_MS)
                }
            }
        }
    }

    /**
     * Saved state is loaded first, then wiped again if the installed version has already reached
     * the saved one, and only then does the receiver start listening.
     */
    init {
        restorePendingState()
        cleanupOldUpdateIfInstalled()
        registerDownloadReceiver()
    }

    /**
     * May be called from any thread, since the dialog is posted to the UI thread; malformed JSON
     * is ignored and nothing is shown.
     */
    fun handleConfig(json: String) {
        try {
            val config = JSONObject(json)
            val info = UpdateInfo(
                latestVersionCode = config.optLong("latest_version_code", 0L),
                latestVersionName = config.optString("latest_version_name", ""),
                minimumVersionCode = config.optLong("minimum_version_code", 0L),
                updateAvailable = config.optBoolean("update_available", false),
                updateRequired = config.optBoolean("update_required", false),
                forceUpdate = config.optBoolean("force_update", false),
                downloadAvailable = config.optBoolean("download_available", false),
                apkUrl = config.optString("apk_url", "").trim(),
                releaseNotes = config.optString("release_notes", "").trim()
            )

            if (!info.updateAvailable) return
            activity.runOnUiThread { showUpdateDialog(info) }
        } catch (_: Exception) {
            // Keep update UX silent on malformed payloads.
        }
    }

    /**
     * If the APK for this exact version was already downloaded, e.g. a saved code of 42 and a
     * config code of 42 with the file still present, the dialog is skipped and the install starts
     * directly.
     */
    private fun showUpdateDialog(info: UpdateInfo) {
        val existingFile = getPendingFile()
        if (
            info.latestVersionCode > 0L &&
            pendingVersionCode == info.latestVersionCode &&
            existingFile != null &&
            existingFile.exists()
        ) {
            pendingApkFile = existingFile
            installApk(existingFile)
            return
        }

        // lastPromptedVersion starts at 0, so a config with a version code of 0 or less never
        // opens a dialog.
        if (info.latestVersionCode <= lastPromptedVersion) return
        updateDialog?.dismiss()
        lastPromptedVersion = info.latestVersionCode

        // Both flags are treated the same way: a required dialog cannot be dismissed without
        // acting.
        val isRequired = info.updateRequired || info.forceUpdate
        val title = if (isRequired) {
            "FINZO update required"
        } else {
            "FINZO update available"
        }
        val message = buildString {
            if (info.latestVersionName.isNotBlank()) {
                append("Version ${info.latestVersionName} is available.")
            } else {
                append("A new version of FINZO is available.")
            }
            if (info.releaseNotes.isNotBlank()) {
                append("\n\n")
                append("What's new\n")
                append(info.releaseNotes)
            }
            if (isRequired) {
                append("\n\n")
                append("You need to update FINZO to continue using this version.")
            }
        }

        val builder = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)

        // Update now appears only with download_available and an https URL. A required update
        // without one offers only Close app. An optional one without it offers only Later.
        if (info.downloadAvailable && isValidApkUrl(info.apkUrl)) {
            builder.setPositiveButton("Update now") { _, _ ->
                startDownload(info)
            }
        } else if (isRequired) {
            builder.setPositiveButton("Close app") { _, _ ->
                activity.finishAffinity()
            }
        }

        if (!isRequired) {
            builder.setNegativeButton("Later", null)
        }

        val dialog = builder.create()
        // A required dialog cannot be closed by back or by touching outside it.
        dialog.setCancelable(!isRequired)
        dialog.setCanceledOnTouchOutside(!isRequired)
        updateDialog = dialog
        dialog.show()
    }

    private fun isValidApkUrl(url: String): Boolean {
        return try {
            val uri = Uri.parse(url)
            uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrBlank()
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Re-checks the URL because this is also the entry point for the button; the directory is
     * created if missing.
     */
    private fun startDownload(info: UpdateInfo) {
        if (!isValidApkUrl(info.apkUrl)) {
            showMessage("Invalid FINZO update URL.")
            return
        }

        val downloadDir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        if (downloadDir == null) {
            showMessage("Update storage is not available on this device.")
            return
        }
        if (!downloadDir.exists()) {
            downloadDir.mkdirs()
        }

        // Characters outside letters, digits, dot, underscore and hyphen become underscores, e.g.
        // "1.2 beta" gives FINZO-1.2_beta.apk; a blank name falls back to the code, e.g.
        // FINZO-42.apk.
        val safeVersionName = info.latestVersionName.replace(Regex("[^A-Za-z0-9._-]"), "_")
        val fileName = "FINZO-${safeVersionName.ifBlank { info.latestVersionCode.toString() }}.apk"
        val targetFile = File(downloadDir, fileName)

        try {
            // Removes any earlier file with the same name so the stored path refers to the new
            // download; a failed delete is ignored.
            if (targetFile.exists()) {
                targetFile.delete()
            }
        } catch (_: Exception) {
        }

        val request = DownloadManager.Request(Uri.parse(info.apkUrl)).apply {
            setTitle("FINZO update")
            setDescription(
                if (info.latestVersionName.isNotBlank()) {
                    "Downloading FINZO ${info.latestVersionName}"
                } else {
                    "Downloading FINZO update"
                }
            )
            setMimeType(APK_MIME)
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setAllowedOverMetered(true)
            setAllowedOverRoaming(true)
            // Writes into the same folder and name as targetFile, so the path saved below matches
            // where the APK lands.
            setDestinationInExternalFilesDir(
                activity,
                Environment.DIRECTORY_DOWNLOADS,
                fileName
            )
        }

        // In-memory and saved state change only after enqueue succeeds; a failure leaves any
        // earlier pending state untouched.
        try {
            val downloadId = downloadManager.enqueue(request)
            pendingApkFile = targetFile
            pendingVersionCode = info.latestVersionCode
            installerLaunchInProgress = false
            waitingForUnknownSources = false
            prefs.edit()
                .putLong(PREF_DOWNLOAD_ID, downloadId)
                .putString(PREF_APK_PATH, targetFile.absolutePath)
                .putLong(PREF_VERSION_CODE, info.latestVersionCode)
                .apply()
            startDownloadPolling(downloadId)
            showMessage("FINZO update download started.")
        } catch (_: Exception) {
            showMessage("Unable to start the FINZO update download.")
        }
    }

    /**
     * Ids of 0 or below are ignored; removing callbacks first keeps a single poll chain running.
     */
    private fun startDownloadPolling(downloadId: Long) {
        if (downloadId <= 0L) return
        pollingDownloadId = downloadId
        mainHandler.removeCallbacks(downloadPollRunnable)
        mainHandler.post(downloadPollRunnable)
    }

    private fun stopDownloadPolling() {
        pollingDownloadId = -1L
        mainHandler.removeCallbacks(downloadPollRunnable)
    }

    // Returns 0 when the status is unknown (invalid id, missing row or query error).
    private fun queryDownloadStatus(downloadId: Long): Int {
        // Non-positive ids are reported as unknown without querying; a null cursor or empty row
        // also yields 0.
        if (downloadId <= 0L) return 0

        val query = DownloadManager.Query().setFilterById(downloadId)
        return try {
            downloadManager.query(query)?.use { cursor ->
                if (!cursor.moveToFirst()) {
                    0
                } else {
                    cursor.getInt(
                        cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
                    )
                }
            } ?: 0
        } catch (_: Exception) {
            0
        }
    }

    /**
     * A failed registration leaves the flag false, so completions are then seen only through
     * polling and onResume.
     */
    private fun registerDownloadReceiver() {
        if (receiverRegistered) return
        try {
            ContextCompat.registerReceiver(
                activity,
                downloadReceiver,
                IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                ContextCompat.RECEIVER_EXPORTED
            )
            receiverRegistered = true
        } catch (_: Exception) {
            receiverRegistered = false
        }
    }

    /**
     * Statuses other than success or failure are ignored here, leaving polling to continue.
     */
    private fun handleDownloadFinished(downloadId: Long) {
        when (queryDownloadStatus(downloadId)) {
            DownloadManager.STATUS_SUCCESSFUL -> {
                stopDownloadPolling()
                handleSuccessfulDownload(downloadId)
            }
            DownloadManager.STATUS_FAILED -> {
                stopDownloadPolling()
                clearPendingUpdate()
                showMessage("FINZO update download failed. Please try again.")
            }
        }
    }

    /**
     * A saved id different from this one means a newer download has replaced it, so this result is
     * dropped. Setting the id to -1 marks the download as consumed so onResume will not process it
     * again, while the path and version stay saved for resumed installs.
     */
    private fun handleSuccessfulDownload(downloadId: Long) {
        val savedId = prefs.getLong(PREF_DOWNLOAD_ID, -1L)
        if (savedId > 0L && downloadId != savedId) {
            return
        }

        prefs.edit().putLong(PREF_DOWNLOAD_ID, -1L).apply()
        val apkFile = pendingApkFile ?: getPendingFile()

        if (apkFile != null && apkFile.exists()) {
            pendingApkFile = apkFile
            installApk(apkFile)
        } else {
            showMessage("FINZO update downloaded, but the APK file could not be found.")
        }
    }

    /**
     * Runs its steps in order: re-entry guard, file check, signature check, install permission,
     * then installer launch.
     */
    private fun installApk(apkFile: File) {
        if (installerLaunchInProgress) return
        if (!apkFile.exists()) {
            showMessage("Downloaded FINZO APK was not found.")
            return
        }

        // An APK that fails the signature check is deleted and all pending state cleared, so it is
        // never offered again.
        if (!isSignedLikeInstalledApp(apkFile)) {
            clearPendingUpdate()
            try {
                apkFile.delete()
            } catch (_: Exception) {
            }
            showMessage("Downloaded FINZO update could not be verified.")
            return
        }

        // From API 26 the app needs per-app permission to install packages; the flags set here
        // make onResume retry once the user comes back from settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.packageManager.canRequestPackageInstalls()) {
            pendingApkFile = apkFile
            waitingForUnknownSources = true
            installerLaunchInProgress = true
            try {
                val settingsIntent = Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}")
                )
                activity.startActivity(settingsIntent)
                showMessage("Allow FINZO to install updates, then return to the app.")
            } catch (_: Exception) {
                installerLaunchInProgress = false
                waitingForUnknownSources = false
                showMessage("Please allow FINZO to install app updates in Android settings.")
            }
            return
        }

        // getUriForFile needs a FileProvider declared with this authority that covers the download
        // folder; if none matches, the exception is caught and the flag reset.
        try {
            val uri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.fileprovider",
                apkFile
            )
            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, APK_MIME)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            installerLaunchInProgress = true
            waitingForUnknownSources = false
            activity.startActivity(installIntent)
        } catch (_: Exception) {
            installerLaunchInProgress = false
            showMessage("Unable to open the FINZO update installer.")
        }
    }

    /**
     * From API 28 the package name must match. A multi-signer archive needs exactly the installed
     * signer set. A single-signer archive passes if its certificate history contains every current
     * signer of a single-signer installed app, e.g. installed {A} with history {A, B} passes.
     * Before API 28 the signature sets must be equal and non-empty, and any exception counts as
     * not matching.
     */
    @Suppress("DEPRECATION")
    private fun isSignedLikeInstalledApp(apkFile: File): Boolean {
        return try {
            val pm = activity.packageManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val flags = PackageManager.GET_SIGNING_CERTIFICATES
                val archive = pm.getPackageArchiveInfo(apkFile.absolutePath, flags) ?: return false
                if (archive.packageName != activity.packageName) return false
                val archiveSigning = archive.signingInfo ?: return false
                val installedSigning = pm.getPackageInfo(activity.packageName, flags).signingInfo ?: return false
                val installedSigners = installedSigning.apkContentsSigners?.toSet().orEmpty()
                if (installedSigners.isEmpty()) return false
                if (archiveSigning.hasMultipleSigners()) {
                    archiveSigning.apkContentsSigners?.toSet() == installedSigners
                } else {
                    val history = archiveSigning.signingCertificateHistory?.toSet().orEmpty()
                    !installedSigning.hasMultipleSigners() && history.containsAll(installedSigners)
                }
            } else {
                val flags = PackageManager.GET_SIGNATURES
                val archive = pm.getPackageArchiveInfo(apkFile.absolutePath, flags) ?: return false
                if (archive.packageName != activity.packageName) return false
                val archiveSigners = archive.signatures?.toSet().orEmpty()
                val installedSigners = pm.getPackageInfo(activity.packageName, flags).signatures?.toSet().orEmpty()
                archiveSigners.isNotEmpty() && archiveSigners == installedSigners
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Handles three cases in priority order: return from the settings screen, a download not yet
     * consumed, then an install left unfinished.
     */
    fun onResume() {
        val pendingFile = pendingApkFile ?: getPendingFile()

        // When the user returns from the unknown-sources screen, the in-progress flag is cleared
        // either way. The install is retried only if the file still exists and the permission is
        // now granted; otherwise it keeps waiting, without reopening settings.
        if (waitingForUnknownSources) {
            installerLaunchInProgress = false
            if (
                pendingFile != null &&
                pendingFile.exists() &&
                (
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                        activity.packageManager.canRequestPackageInstalls()
                    )
            ) {
                waitingForUnknownSources = false
                installApk(pendingFile)
            }
            return
        }

        // A saved id above 0 means the download has not been consumed yet, which covers
        // completions that happened while the activity was away; an unknown status does nothing.
        val savedDownloadId = prefs.getLong(PREF_DOWNLOAD_ID, -1L)
        if (savedDownloadId > 0L) {
            when (queryDownloadStatus(savedDownloadId)) {
                DownloadManager.STATUS_PENDING,
                DownloadManager.STATUS_PAUSED,
                DownloadManager.STATUS_RUNNING -> {
                    startDownloadPolling(savedDownloadId)
                }

                DownloadManager.STATUS_SUCCESSFUL -> {
                    // Cleared first so the re-entry guard in installApk does not block this
                    // install.
                    installerLaunchInProgress = false
                    handleSuccessfulDownload(savedDownloadId)
                }

                DownloadManager.STATUS_FAILED -> {
                    clearPendingUpdate()
                }
            }
            return
        }

        // Resumes an install that was left unfinished, such as a dismissed installer: back in the
        // app, an installer launched earlier has closed, so its flag is cleared. It runs only
        // while the saved version is still newer than the installed one, so a completed update is
        // not offered again.
        installerLaunchInProgress = false
        if (
            pendingFile != null &&
            pendingFile.exists() &&
            pendingVersionCode > getInstalledVersionCode()
        ) {
            installApk(pendingFile)
        }
    }

    /**
     * Only loads the saved path and version; the file's existence is checked where it is used.
     */
    private fun restorePendingState() {
        pendingApkFile = getPendingFile()
        pendingVersionCode = prefs.getLong(PREF_VERSION_CODE, 0L)
    }

    /**
     * A blank or missing path gives null; a non-blank path is returned even if no file exists
     * there.
     */
    private fun getPendingFile(): File? {
        val path = prefs.getString(PREF_APK_PATH, "")?.trim().orEmpty()
        if (path.isBlank()) return null
        return File(path)
    }

    /**
     * When the installed code has reached the saved one, e.g. saved 42 and installed 42 or 43, the
     * update is done, so the APK is deleted and the state cleared; a lookup failure returns 0 and
     * keeps everything.
     */
    private fun cleanupOldUpdateIfInstalled() {
        val savedVersionCode = prefs.getLong(PREF_VERSION_CODE, 0L)
        if (savedVersionCode <= 0L) return

        val installedVersionCode = getInstalledVersionCode()
        if (installedVersionCode < savedVersionCode) return

        try {
            getPendingFile()?.takeIf { it.exists() }?.delete()
        } catch (_: Exception) {
        }

        clearPendingUpdate()
    }

    /**
     * Returns 0 if the package lookup throws.
     */
    private fun getInstalledVersionCode(): Long {
        return try {
            val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                packageInfo.versionCode.toLong()
            }
        } catch (_: Exception) {
            0L
        }
    }

    /**
     * Also stops polling, so a cleared update cannot trigger a later install from a queued poll.
     */
    private fun clearPendingUpdate() {
        stopDownloadPolling()
        pendingApkFile = null
        pendingVersionCode = 0L
        installerLaunchInProgress = false
        waitingForUnknownSources = false
        prefs.edit()
            .remove(PREF_DOWNLOAD_ID)
            .remove(PREF_APK_PATH)
            .remove(PREF_VERSION_CODE)
            .apply()
    }

    /**
     * Posts to the UI thread because it is called from the receiver and poll paths as well as from
     * UI code.
     */
    private fun showMessage(message: String) {
        activity.runOnUiThread {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Stops polling, closes the dialog and unregisters the receiver only if it was registered;
     * saved state is kept for the next launch.
     */
    fun destroy() {
        stopDownloadPolling()
        updateDialog?.dismiss()
        updateDialog = null
        if (receiverRegistered) {
            try {
                activity.unregisterReceiver(downloadReceiver)
            } catch (_: Exception) {
            }
            receiverRegistered = false
        }
    }
}
