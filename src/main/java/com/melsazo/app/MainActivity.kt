/*
 * Hosts a web app in a WebView and adds the native parts it needs: file upload with optional
 * camera capture, downloads of https, data: and blob: URLs, a JavaScript bridge, push-token
 * hand-off, system bar theming, and error and retry screens driven by connectivity. onCreate binds
 * the views and configures the WebView and its clients, then loads a notification target or the
 * start URL; after that, most work is driven by WebViewClient and WebChromeClient callbacks. Each
 * page load sets currentWebPageTrusted, and the bridge methods that return the token, device id or
 * clipboard, or that save, share, restyle or update, return early when it is false. Activity
 * result launchers carry state across the round trip in fields such as fileUploadCallback,
 * pendingCameraFile and pendingDownload; these are set before launching and cleared when the
 * result arrives. Cookies are flushed on a timer while the activity is resumed and again on every
 * exit path.
 */
package com.melsazo.app

import android.Manifest
import android.annotation.SuppressLint
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.media.MediaScannerConnection
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.pow
import org.json.JSONObject

/**
 * Single activity whose views are bound in onCreate, so lateinit view fields must not be read
 * before setContentView runs; several helpers check isInitialized because lifecycle and bridge
 * callbacks can arrive around that point.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        private const val FINZO_APP_URL = "https://app-portal.example/app"
        private const val FINZO_HOST = "app-portal.example"
        /**
         * Period of the self-reposting flush in cookieFlushRunnable, so while the activity is
         * resumed, cookie changes reach storage within about five seconds.
         */
        private const val COOKIE_FLUSH_INTERVAL_MS = 5_000L
        /**
         * Preferences file for native state: device id, whether notification permission was
         * requested, and the saved theme color. The push token lives in a separate finzo_fcm file.
         */
        private const val NATIVE_PREFS = "finzo_native"
        private const val PREF_DEVICE_ID = "device_id"
        private const val PREF_NOTIFICATION_PERMISSION_ASKED = "notification_permission_asked"
        private const val PREF_THEME_COLOR = "theme_color"
        private const val DEFAULT_THEME_COLOR = ""
    }

    private lateinit var rootContainer: FrameLayout
    private lateinit var contentContainer: FrameLayout
    private lateinit var statusBarScrim: View
    lateinit var webView: WebView
    private lateinit var splashContainer: LinearLayout
    private lateinit var splashLogo: ImageView
    private lateinit var errorContainer: LinearLayout
    private lateinit var errorTitle: TextView
    private lateinit var errorMessage: TextView
    private lateinit var retryButton: Button

    private lateinit var connectivityManager: ConnectivityManager

    private lateinit var updateManager: FinzoUpdateManager

    /**
     * Current splash pulse. startSplashAnimation replaces it with a new set each cycle, so cancel
     * only affects the pulse that is running.
     */
    private var splashAnimator: AnimatorSet? = null
    /**
     * Set once by hideSplash or hideSplashImmediately. It ends the pulse loop, makes
     * hideSplashImmediately a no-op, and makes onPageCommitVisible skip hideSplash.
     */
    private var splashHidden = false
    /**
     * Tracks whether the error overlay is showing. Back handling, hideError and
     * checkNetworkRestored read it, so every path that shows or hides the overlay must update it.
     */
    private var errorVisible = false
    /**
     * Records whether registration succeeded, so onDestroy only unregisters a callback that was
     * actually registered.
     */
    private var networkCallbackRegistered = false
    /**
     * Limits requestAppUpdateCheck to one run per activity instance, even though onPageFinished
     * fires on every load.
     */
    private var versionCheckRequested = false
    /**
     * Token last announced to the page via onNativeReady. notifyWebBridgeReady compares against it
     * to skip repeat announcements.
     */
    private var lastBridgeToken: String = ""

    @Volatile
    private var lastWebViewTouchAt = 0L

    /**
     * True only while the latest page URL is https on the configured host or one of its
     * subdomains. Set by page start, commit and finish, and read from bridge threads.
     */
    @Volatile
    private var currentWebPageTrusted = false

    /**
     * Posts to the main looper, so each flush runs on the UI thread.
     */
    private val cookieFlushHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself after every flush, so it keeps running until removed. startCookiePersistence
     * removes any pending copy first so that two chains never run at once.
     */
    private val cookieFlushRunnable = object : Runnable {
        override fun run() {
            flushWebViewCookies()
            cookieFlushHandler.postDelayed(this, COOKIE_FLUSH_INTERVAL_MS)
        }
    }

    /**
     * Lazy because getSharedPreferences needs the activity's Context, which is not ready when
     * fields are initialized.
     */
    private val nativePrefs by lazy {
        getSharedPreferences(NATIVE_PREFS, Context.MODE_PRIVATE)
    }

    /**
     * Callback that WebView passed to onShowFileChooser. It is answered once: every path that
     * replaces or drops it calls onReceiveValue first and then nulls the field.
     */
    private var fileUploadCallback: ValueCallback<Array<Uri>?>? = null
    /**
     * Camera output file reserved by createCameraCaptureIntent. It is kept until the picker result
     * decides whether the photo is returned or deleted.
     */
    private var pendingCameraUri: Uri? = null
    private var pendingCameraFile: File? = null
    /**
     * Downloads parked while the legacy storage permission dialog is open. The code that sets one
     * always clears the other, so at most one is waiting.
     */
    private var pendingDownload: PendingDownload? = null
    private var pendingInlineDownload: PendingInlineDownload? = null

    /**
     * Result handler for the intent built by buildFilePickerIntent. It takes the callback out of
     * the field before anything else so it is answered once. Gallery picks take priority over a
     * camera capture, a capture counts only if its file has bytes, and a cancelled result yields
     * null.
     */
    private val filePickerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val callback = fileUploadCallback
            fileUploadCallback = null

            // No pending callback means the request was dropped before the result came back, so
            // only the reserved camera file is cleaned up.
            if (callback == null) {
                cleanupPendingCameraCapture(false)
                return@registerForActivityResult
            }

            val selectedUris = when (result.resultCode) {
                Activity.RESULT_OK -> {
                    val galleryUris = extractSelectedUris(result.data)

                    when {
                        galleryUris.isNotEmpty() -> {
                            cleanupPendingCameraCapture(false)
                            galleryUris
                        }

                        else -> {
                            val capturedUri = pendingCameraUri
                            val capturedFile = pendingCameraFile

                            // Camera apps usually return RESULT_OK with no data, so success is
                            // judged by the reserved file. It was created empty, so a length of 0
                            // means nothing was written, for example when the user backed out.
                            if (
                                capturedUri != null &&
                                capturedFile != null &&
                                capturedFile.exists() &&
                                capturedFile.length() > 0L
                            ) {
                                // keepFile true keeps the photo in the cache so the page can read
                                // it through the returned content URI.
                                cleanupPendingCameraCapture(true)
                                arrayOf(capturedUri)
                            } else {
                                cleanupPendingCameraCapture(false)
                                emptyArray<Uri>()
                            }
                        }
                    }
                }

                else -> {
                    cleanupPendingCameraCapture(false)
                    null
                }
            }

            // An empty array is sent as null, so WebView treats it as a cancelled choice rather
            // than an empty selection.
            callback.onReceiveValue(
                selectedUris
                    ?.takeIf { it.isNotEmpty() }
            )
        }

    /**
     * Everything enqueueDownload needs, captured so the request can resume after the permission
     * dialog.
     */
    private data class PendingDownload(
        val url: String,
        val userAgent: String,
        val contentDisposition: String,
        val mimeType: String
    )

    private data class PendingInlineDownload(
        val dataUrl: String,
        val fileName: String,
        val mimeType: String
    )

    /**
     * Marks the prompt as asked whatever the answer. requestNotificationPermissionIfNeeded also
     * sets the flag before launching, so the dialog is shown at most once while these preferences
     * survive.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            nativePrefs.edit()
                .putBoolean(PREF_NOTIFICATION_PERMISSION_ASKED, true)
                .apply()
        }

    /**
     * Resumes whichever download was parked before the WRITE_EXTERNAL_STORAGE prompt. Both fields
     * are cleared first so a second result cannot replay it, and the inline save is checked first.
     */
    private val legacyStoragePermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val download = pendingDownload
            val inlineDownload = pendingInlineDownload
            pendingDownload = null
            pendingInlineDownload = null

            if (granted) {
                when {
                    inlineDownload != null -> saveInlineDownload(inlineDownload)
                    download != null -> enqueueDownload(download)
                }
            } else {
                Toast.makeText(
                    this,
                    "Storage permission is required to save downloads on this Android version.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

    /**
     * These callbacks run off the main thread, so UI changes are posted with runOnUiThread. onLost
     * re-checks the active network because losing one network can leave another one usable.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            checkNetworkRestored()
        }

        override fun onLost(network: Network) {
            super.onLost(network)

            if (!isInternetAvailable()) {
                runOnUiThread {
                    showNoInternetError()
                }
            }
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {
            super.onCapabilitiesChanged(network, networkCapabilities)

            val hasInternet = networkCapabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_INTERNET
            )
            val validated = networkCapabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_VALIDATED
            )

            // Only a network that has both INTERNET and VALIDATED triggers recovery, the same test
            // isInternetAvailable applies.
            if (hasInternet && validated) {
                checkNetworkRestored()
            }
        }
    }

    /**
     * Order matters: views are bound before setupSystemBars and the splash use them, and
     * configureWebView attaches the bridge and clients before any loadUrl. With saved state, the
     * WebView restores its own history instead of loading a URL.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Draws edge to edge. setupSystemBars then pads contentContainer by the system bar insets.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        setContentView(R.layout.activity_main)

        rootContainer = findViewById(R.id.rootContainer)
        contentContainer = findViewById(R.id.contentContainer)
        statusBarScrim = findViewById(R.id.statusBarScrim)
        webView = findViewById(R.id.webView)
        splashContainer = findViewById(R.id.splashContainer)
        splashLogo = findViewById(R.id.splashLogo)
        errorContainer = findViewById(R.id.errorContainer)
        errorTitle = findViewById(R.id.errorTitle)
        errorMessage = findViewById(R.id.errorMessage)
        retryButton = findViewById(R.id.retryButton)

        connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Created before any page can load, because the bridge's onAppUpdateConfig forwards to it.
        updateManager = FinzoUpdateManager(this)

        FinzoFirebaseMessagingService.ensureNotificationChannel(this)

        setupCookieManager()
        setupSystemBars()
        startSplashAnimation()
        configureWebView()
        setupBackButton()
        setupRetryButton()
        registerNetworkCallback()
        fetchFcmTokenAndNotifyWeb()

        if (savedInstanceState == null) {
            // On a fresh start, a notification URL that passes sanitizeFinzoUrl replaces the start
            // URL.
            val initialUrl = getNotificationTarget(intent) ?: FINZO_APP_URL

            if (isInternetAvailable()) {
                webView.loadUrl(initialUrl)
            } else {
                // The splash is removed at once so the offline overlay shows without waiting for a
                // page that cannot load.
                hideSplashImmediately()
                showNoInternetError()
            }
        } else {
            // Restores the WebView's saved history. The offline check still runs so the user gets
            // the overlay instead of a failed page.
            webView.restoreState(savedInstanceState)

            if (!isInternetAvailable()) {
                hideSplashImmediately()
                showNoInternetError()
            }
        }
    }

    /**
     * Routes a WebView download by URL scheme. data: URLs are decoded and saved locally; blob:
     * URLs are read inside the page and come back through saveDataUrl; only https is handed to
     * DownloadManager. Any other scheme shows a toast. On Android 9 and lower, if storage
     * permission is missing, the request is parked and resumed by legacyStoragePermissionLauncher.
     */
    private fun handleDownload(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?
    ) {
        val cleanedUrl = url?.trim().orEmpty()

        if (cleanedUrl.isBlank()) {
            return
        }

        // A missing or blank type becomes application/octet-stream, so every later step has a
        // non-empty MIME type.
        val safeMimeType = mimeType
            ?.takeIf { it.isNotBlank() }
            ?: "application/octet-stream"

        if (cleanedUrl.startsWith("data:", ignoreCase = true)) {
            handleInlineDataDownload(
                dataUrl = cleanedUrl,
                fileName = guessDownloadFileName(contentDisposition, safeMimeType),
                fallbackMimeType = safeMimeType
            )
            return
        }

        if (cleanedUrl.startsWith("blob:", ignoreCase = true)) {
            convertBlobToNativeDownload(
                blobUrl = cleanedUrl,
                fileName = guessDownloadFileName(contentDisposition, safeMimeType),
                mimeType = safeMimeType
            )
            return
        }

        val uri = runCatching {
            Uri.parse(cleanedUrl)
        }.getOrNull()

        if (uri == null || uri.scheme?.lowercase(Locale.ROOT) != "https") {
            Toast.makeText(
                this,
                "This download type is not supported.",
                Toast.LENGTH_SHORT
            ).show()

            return
        }

        // Falls back to the WebView's own user agent, which carries the app and version suffix
        // added in configureWebView.
        val resolvedUserAgent = userAgent
            ?.takeIf { it.isNotBlank() }
            ?: webView.settings.userAgentString

        val download = PendingDownload(
            url = cleanedUrl,
            userAgent = resolvedUserAgent,
            contentDisposition = contentDisposition.orEmpty(),
            mimeType = safeMimeType
        )

        // Parking one kind of download clears the other, so the permission result resumes exactly
        // this request.
        if (needsLegacyStoragePermission()) {
            pendingDownload = download
            pendingInlineDownload = null

            legacyStoragePermissionLauncher.launch(
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        } else {
            enqueueDownload(download)
        }
    }

    /**
     * True only on API 28 and lower when the write permission is not yet granted; later versions
     * never trigger the prompt.
     */
    private fun needsLegacyStoragePermission(): Boolean {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
    }

    /**
     * Passes URLUtil a fixed https URL on the app host, so the guess depends on
     * Content-Disposition and the MIME type. A blank result or exactly download is replaced by a
     * timestamp-based name with the type's extension, or bin when MimeTypeMap knows no extension.
     * Any other guess is sanitized.
     */
    private fun guessDownloadFileName(
        contentDisposition: String?,
        mimeType: String
    ): String {
        val guessed = runCatching {
            URLUtil.guessFileName(
                "https://$FINZO_HOST/download",
                contentDisposition.orEmpty(),
                mimeType
            )
        }.getOrDefault("")

        return if (
            guessed.isBlank() ||
            guessed.equals("download", ignoreCase = true)
        ) {
            val extension = MimeTypeMap
                .getSingleton()
                .getExtensionFromMimeType(mimeType)
                ?.takeIf { it.isNotBlank() }
                ?: "bin"

            "FINZO_${System.currentTimeMillis()}.$extension"
        } else {
            sanitizeDownloadFileName(guessed)
        }
    }

    /**
     * Uses the same permission parking as handleDownload, for data: URLs. The name is sanitized
     * here and again in ensureFileExtension, which returns the same name on a second pass.
     */
    private fun handleInlineDataDownload(
        dataUrl: String,
        fileName: String,
        fallbackMimeType: String
    ) {
        val download = PendingInlineDownload(
            dataUrl = dataUrl,
            fileName = sanitizeDownloadFileName(fileName),
            mimeType = fallbackMimeType
        )

        if (needsLegacyStoragePermission()) {
            pendingInlineDownload = download
            pendingDownload = null

            legacyStoragePermissionLauncher.launch(
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        } else {
            saveInlineDownload(download)
        }
    }

    /**
     * A blob: URL can only be read from the page that created it. The page therefore fetches the
     * blob, turns it into a data URL with FileReader, and passes it to FinzoNative.saveDataUrl.
     * Values are embedded with JSONObject.quote so quotes in the name stay inside string literals.
     * Errors are swallowed in the page, and the user gets no message.
     */
    private fun convertBlobToNativeDownload(
        blobUrl: String,
        fileName: String,
        mimeType: String
    ) {
        if (!::webView.isInitialized) return

        val script = """
            (function() {
                try {
                    const blobUrl = ${JSONObject.quote(blobUrl)};
                    const fileName = ${JSONObject.quote(fileName)};
                    const fallbackMime = ${JSONObject.quote(mimeType)};

                    fetch(blobUrl)
                        .then(function(response) {
                            if (!response.ok) {
                                throw new Error('Blob download failed');
                            }
                            return response.blob();
                        })
                        .then(function(blob) {
                            return new Promise(function(resolve, reject) {
                                const reader = new FileReader();
                                reader.onload = function() {
                                    resolve(String(reader.result || ''));
                                };
                                reader.onerror = reject;
                                reader.readAsDataURL(blob);
                            });
                        })
                        .then(function(dataUrl) {
                            if (
                                window.FinzoNative &&
                                typeof window.FinzoNative.saveDataUrl === 'function'
                            ) {
                                window.FinzoNative.saveDataUrl(
                                    dataUrl,
                                    fileName,
                                    fallbackMime
                                );
                            }
                        })
                        .catch(function() {});
                } catch (e) {}
            })();
            """.trimIndent()

        webView.evaluateJavascript(script, null)
    }

    /**
     * Decoding and writing run on a new background thread; only the toasts are posted back to the
     * UI thread. A failed decode, an empty result, more than 25 MiB, or a failed write all end in
     * the same failure toast.
     */
    private fun saveInlineDownload(download: PendingInlineDownload) {
        Thread {
            try {
                val decoded = decodeDataUrl(
                    dataUrl = download.dataUrl,
                    fallbackMimeType = download.mimeType
                ) ?: throw IllegalArgumentException("Invalid generated file")

                val data = decoded.first
                val mimeType = decoded.second

                // 25 * 1024 * 1024 = 26,214,400 bytes of decoded data. Both an empty payload and a
                // larger one are rejected.
                if (data.isEmpty() || data.size > 25 * 1024 * 1024) {
                    throw IllegalArgumentException("Generated file is too large")
                }

                val cleanFileName = ensureFileExtension(download.fileName, mimeType)

                // API 29 and later write through MediaStore; older versions write the file
                // directly, which is why they needed the storage permission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    saveBytesWithMediaStore(
                        bytes = data,
                        fileName = cleanFileName,
                        mimeType = mimeType
                    )
                } else {
                    saveBytesLegacy(
                        bytes = data,
                        fileName = cleanFileName,
                        mimeType = mimeType
                    )
                }

                runOnUiThread {
                    Toast.makeText(
                        this,
                        "Saved to Downloads: $cleanFileName",
                        Toast.LENGTH_LONG
                    ).show()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    Toast.makeText(
                        this,
                        "Could not save this generated file.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }.start()
    }

    /**
     * Splits data:[meta],payload at the first comma. The MIME type is the metadata before the
     * first semicolon if it contains a slash, otherwise the fallback. Any base64 parameter selects
     * Base64 decoding; otherwise the payload is percent-decoded and encoded as UTF-8.
     */
    private fun decodeDataUrl(
        dataUrl: String,
        fallbackMimeType: String
    ): Pair<ByteArray, String>? {
        if (!dataUrl.startsWith("data:", ignoreCase = true)) {
            return null
        }

        val commaIndex = dataUrl.indexOf(',')

        // A comma at index 5 or lower means there is no metadata. For example, data:,abc has its
        // comma at index 5 and is rejected.
        if (commaIndex <= 5) {
            return null
        }

        val metadata = dataUrl.substring(5, commaIndex)
        val payload = dataUrl.substring(commaIndex + 1)

        val mimeType = metadata
            .substringBefore(';')
            .takeIf { it.contains('/') }
            ?: fallbackMimeType

        val isBase64 = metadata
            .split(';')
            .any { it.equals("base64", ignoreCase = true) }

        val bytes = if (isBase64) {
            // Malformed Base64 throws IllegalArgumentException, and saveInlineDownload's catch
            // turns it into the failure toast.
            Base64.decode(payload, Base64.DEFAULT)
        } else {
            // Example: data:text/plain,a%20b gives the UTF-8 bytes of a b, with the type
            // text/plain.
            Uri.decode(payload).toByteArray(Charsets.UTF_8)
        }

        return Pair(bytes, mimeType)
    }

    /**
     * Keeps any name with non-blank text after its last dot. Otherwise the type's extension is
     * added, for example report with application/pdf becomes report.pdf, and an unknown type gives
     * report.bin.
     */
    private fun ensureFileExtension(
        fileName: String,
        mimeType: String
    ): String {
        val cleanFileName = sanitizeDownloadFileName(fileName)

        if (cleanFileName.substringAfterLast('.', "").isNotBlank()) {
            return cleanFileName
        }

        val extension = MimeTypeMap
            .getSingleton()
            .getExtensionFromMimeType(mimeType)
            ?.takeIf { it.isNotBlank() }
            ?: "bin"

        return "$cleanFileName.$extension"
    }

    /**
     * Inserts the row with IS_PENDING set to 1 so other apps do not see a half-written file,
     * writes the bytes, then clears the flag. If anything fails after the insert, the row is
     * deleted before rethrowing so no empty entry stays in Downloads.
     */
    private fun saveBytesWithMediaStore(
        bytes: ByteArray,
        fileName: String,
        mimeType: String
    ) {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }

        val uri = contentResolver.insert(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI,
            values
        ) ?: throw IllegalStateException("Unable to create download")

        try {
            contentResolver.openOutputStream(uri, "w")?.use { output ->
                output.write(bytes)
                output.flush()
            } ?: throw IllegalStateException("Unable to open download")

            val finishValues = ContentValues().apply {
                put(MediaStore.MediaColumns.IS_PENDING, 0)
            }

            contentResolver.update(uri, finishValues, null, null)
        } catch (e: Exception) {
            runCatching {
                contentResolver.delete(uri, null, null)
            }
            throw e
        }
    }

    /**
     * Writes straight into the public Downloads folder under a free name from uniqueLegacyFile.
     * The media scanner is then asked to index the file so other apps can list it.
     */
    private fun saveBytesLegacy(
        bytes: ByteArray,
        fileName: String,
        mimeType: String
    ) {
        val downloadsDir = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS
        )

        if (!downloadsDir.exists()) {
            downloadsDir.mkdirs()
        }

        val outputFile = uniqueLegacyFile(downloadsDir, fileName)

        outputFile.outputStream().use { output ->
            output.write(bytes)
            output.flush()
        }

        MediaScannerConnection.scanFile(
            this,
            arrayOf(outputFile.absolutePath),
            arrayOf(mimeType),
            null
        )
    }

    /**
     * Adds a counter before the extension until the name is free. With report.pdf and report
     * (1).pdf present, it returns report (2).pdf; a name with no dot becomes report (1).
     */
    private fun uniqueLegacyFile(
        directory: File,
        fileName: String
    ): File {
        var candidate = File(directory, fileName)

        if (!candidate.exists()) {
            return candidate
        }

        val base = fileName.substringBeforeLast('.', fileName)
        val extension = fileName.substringAfterLast('.', "")
        var index = 1

        while (candidate.exists()) {
            val nextName = if (extension.isBlank()) {
                "$base ($index)"
            } else {
                "$base ($index).$extension"
            }

            candidate = File(directory, nextName)
            index++
        }

        return candidate
    }

    /**
     * Hands an https URL to the system DownloadManager, which fetches it outside the WebView, so
     * the session is passed along. Cookies are flushed and attached for that URL, the user agent
     * is reused, and the current page is sent as Referer only when it is internal. Completion
     * shows a system notification; an enqueue failure only shows a toast.
     */
    private fun enqueueDownload(download: PendingDownload) {
        flushWebViewCookies()

        val fileName = sanitizeDownloadFileName(
            URLUtil.guessFileName(
                download.url,
                download.contentDisposition,
                download.mimeType
            )
        )

        val request = DownloadManager.Request(Uri.parse(download.url)).apply {
            setTitle(fileName)
            setDescription("Downloading from FINZO")
            setMimeType(download.mimeType)
            setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            )
            setAllowedOverMetered(true)
            setAllowedOverRoaming(true)
            addRequestHeader("User-Agent", download.userAgent)

            val cookies = CookieManager.getInstance()
                .getCookie(download.url)
                ?.trim()
                .orEmpty()

            if (cookies.isNotBlank()) {
                addRequestHeader("Cookie", cookies)
            }

            // Only an internal page URL is sent as Referer, so an external page's address never
            // goes to the download server.
            val referer = if (::webView.isInitialized) {
                webView.url?.takeIf { isInternalFinzoUrl(it) }
            } else {
                null
            }

            if (!referer.isNullOrBlank()) {
                addRequestHeader("Referer", referer)
            }

            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
        }

        try {
            val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            downloadManager.enqueue(request)

            Toast.makeText(
                this,
                "Download started: $fileName",
                Toast.LENGTH_SHORT
            ).show()
        } catch (e: Exception) {
            Toast.makeText(
                this,
                "Unable to start the download.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Replaces backslash, slash, colon, asterisk, question mark, quote, angle brackets, pipe and
     * control characters with underscores, trims the name and keeps 180 characters. For example,
     * a/b:c.pdf becomes a_b_c.pdf, and a name that ends up blank gets a timestamp-based name.
     */
    private fun sanitizeDownloadFileName(rawName: String): String {
        val safe = rawName
            .replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_")
            .trim()
            .trim(*charArrayOf())
            .take(180)

        return safe.ifBlank {
            "FINZO_${System.currentTimeMillis()}"
        }
    }

    /**
     * Any earlier chooser callback is answered with null and its camera file dropped before the
     * new callback is stored, so no callback is left unanswered. Returning true tells WebView the
     * callback will be answered later. If launching throws, the callback is cleared, a toast is
     * shown and false is returned.
     */
    private fun openFilePicker(
        filePathCallback: ValueCallback<Array<Uri>?>?,
        params: WebChromeClient.FileChooserParams?
    ): Boolean {
        fileUploadCallback?.onReceiveValue(null)
        cleanupPendingCameraCapture(false)

        fileUploadCallback = filePathCallback

        val intent = buildFilePickerIntent(params)

        return try {
            filePickerLauncher.launch(intent)
            true
        } catch (e: Exception) {
            fileUploadCallback?.onReceiveValue(null)
            fileUploadCallback = null
            cleanupPendingCameraCapture(false)

            Toast.makeText(
                this,
                "Unable to open image/file picker.",
                Toast.LENGTH_SHORT
            ).show()

            false
        }
    }

    private fun buildFilePickerIntent(params: WebChromeClient.FileChooserParams?): Intent {
        val acceptedMimeTypes = normalizeAcceptedMimeTypes(params?.acceptTypes ?: emptyArray())
        val allowMultiple = params?.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE

        val selectionIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)

            when {
                acceptedMimeTypes.isEmpty() -> {
                    type = "*/*"
                }

                acceptedMimeTypes.size == 1 -> {
                    type = acceptedMimeTypes.first()
                }

                else -> {
                    type = findCommonMimeType(acceptedMimeTypes)
                    putExtra(Intent.EXTRA_MIME_TYPES, acceptedMimeTypes.toTypedArray())
                }
            }
        }

        // The camera intent is only built when needed, because building it creates a file in the
        // cache.
        if (!shouldOfferCamera(params, acceptedMimeTypes)) {
            return selectionIntent
        }

        // If the capture intent cannot be built, the plain picker opens without a camera option.
        val cameraIntent = createCameraCaptureIntent() ?: return selectionIntent

        return Intent.createChooser(
            selectionIntent,
            "Select image"
        ).apply {
            putExtra(
                Intent.EXTRA_INITIAL_INTENTS,
                arrayOf(cameraIntent)
            )
        }
    }

    /**
     * Offers the camera when the page requests capture, when any normalized type starts with
     * image/, or when a raw accept entry, split on commas, trimmed and lowercased, is one of the
     * listed extensions.
     */
    private fun shouldOfferCamera(
        params: WebChromeClient.FileChooserParams?,
        mimeTypes: List<String>
    ): Boolean {
        if (params?.isCaptureEnabled == true) {
            return true
        }

        if (mimeTypes.any { mimeType -> mimeType.lowercase(Locale.ROOT).startsWith("image/") }) {
            return true
        }

        val rawAcceptedTypes = params?.acceptTypes ?: return false

        return rawAcceptedTypes
            .flatMap { it.split(",") }
            .map { it.trim().lowercase(Locale.ROOT) }
            .any { type ->
                type in setOf(
                    ".jpg",
                    ".jpeg",
                    ".png",
                    "",
                    ".heic",
                    ".heif"
                )
            }
    }

    /**
     * Reserves an empty .jpg under cache/finzo_camera and exposes it through the FileProvider
     * authority packageName.fileprovider so the camera app can write to it. The grant flags and
     * ClipData pass read and write access to that app. The pending fields are set only after an
     * activity resolves; any failure deletes the file and returns null.
     */
    private fun createCameraCaptureIntent(): Intent? {
        val captureDirectory = File(cacheDir, "finzo_camera")

        if (!captureDirectory.exists() && !captureDirectory.mkdirs()) {
            return null
        }

        val imageFile = File(
            captureDirectory,
            "FINZO_camera_${System.currentTimeMillis()}.jpg"
        )

        return try {
            if (!imageFile.createNewFile()) {
                return null
            }

            val uri = FileProvider.getUriForFile(
                this,
                "$packageName.fileprovider",
                imageFile
            )

            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, uri)

                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

                clipData = ClipData.newRawUri(
                    "FINZO camera photo",
                    uri
                )
            }

            // No camera app resolves, so the placeholder file is deleted instead of being left in
            // the cache.
            if (intent.resolveActivity(packageManager) == null) {
                imageFile.delete()
                return null
            }

            pendingCameraUri = uri
            pendingCameraFile = imageFile

            intent
        } catch (e: Exception) {
            runCatching {
                imageFile.delete()
            }

            pendingCameraUri = null
            pendingCameraFile = null

            null
        }
    }

    /**
     * keepFile is true only after a successful capture whose URI is being returned; otherwise the
     * reserved file is deleted. Either way both pending fields are cleared so a later result
     * cannot reuse them.
     */
    private fun cleanupPendingCameraCapture(keepFile: Boolean) {
        if (!keepFile) {
            runCatching {
                pendingCameraFile
                    ?.takeIf { it.exists() }
                    ?.delete()
            }
        }

        pendingCameraUri = null
        pendingCameraFile = null
    }

    private fun normalizeAcceptedMimeTypes(rawTypes: Array<String>): List<String> {
        return rawTypes
            .flatMap { value -> value.split(",") }
            .map { value -> value.trim() }
            .filter { value -> value.isNotBlank() }
            .mapNotNull { value ->
                when {
                    value.startsWith(".") -> {
                        MimeTypeMap.getSingleton()
                            .getMimeTypeFromExtension(
                                value.removePrefix(".")
                                    .lowercase(Locale.ROOT)
                            )
                    }

                    value.contains("/") -> value

                    else -> null
                }
            }
            .filter { mimeType -> mimeType.isNotBlank() }
            .distinct()
    }

    private fun findCommonMimeType(mimeTypes: List<String>): String {
        if (mimeTypes.isEmpty()) {
            return "*/*"
        }

        val topTypes = mimeTypes
            .map { mimeType -> mimeType.substringBefore("/", missingDelimiterValue = "") }
            .filter { topType -> topType.isNotBlank() }
            .distinct()

        return if (topTypes.size == 1) {
            "${topTypes.first()}/*"
        } else {
            "*/*"
        }
    }

    /**
     * Collects the single data URI and every ClipData item into one set, so a URI that appears in
     * both is returned once. mutableSetOf keeps insertion order, so the data URI stays first.
     */
    private fun extractSelectedUris(data: Intent?): Array<Uri> {
        if (data == null) {
            return emptyArray()
        }

        val uris = mutableSetOf<Uri>()

        data.data?.let { uri ->
            uris.add(uri)
        }

        val clipData = data.clipData

        if (clipData != null) {
            for (index in 0 until clipData.itemCount) {
                clipData.getItemAt(index)?.uri?.let { uri ->
                    uris.add(uri)
                }
            }
        }

        return uris.toTypedArray()
    }

    /**
     * Any exception from CookieManager is ignored, so cookie setup never stops startup.
     */
    private fun setupCookieManager() {
        try {
            CookieManager.getInstance().setAcceptCookie(true)
        } catch (_: Exception) {
        }
    }

    /**
     * Writes in-memory cookies to storage. It is called periodically, at lifecycle exits, and
     * before URLs go to other components; failures are ignored.
     */
    private fun flushWebViewCookies() {
        try {
            CookieManager.getInstance().flush()
        } catch (_: Exception) {
        }
    }

    /**
     * Flushes at once, then starts the repeating chain. Removing first prevents two chains after
     * repeated onResume calls.
     */
    private fun startCookiePersistence() {
        cookieFlushHandler.removeCallbacks(cookieFlushRunnable)
        flushWebViewCookies()
        cookieFlushHandler.postDelayed(cookieFlushRunnable, COOKIE_FLUSH_INTERVAL_MS)
    }

    /**
     * Stops the chain and flushes once more so changes made since the last tick are written.
     */
    private fun stopCookiePersistence() {
        cookieFlushHandler.removeCallbacks(cookieFlushRunnable)
        flushWebViewCookies()
    }

    /**
     * Falls back to 1.0 when package info is unavailable. The value feeds the user agent suffix
     * and getAppVersionName.
     */
    private fun getInstalledVersionName(): String {
        return try {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(packageName, 0).versionName ?: "1.0"
        } catch (_: Exception) {
            "1.0"
        }
    }

    /**
     * Uses longVersionCode on API 28 and later and the int versionCode before that, with 1 on
     * failure. The value goes into the update config request.
     */
    private fun getInstalledVersionCode(): Long {
        return try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
        } catch (_: Exception) {
            1L
        }
    }

    /**
     * Bridge calls arrive on a background thread, so this method posts the read to the main thread
     * and waits up to 1,500 ms on a latch. A timeout or an interrupt yields an empty string, and
     * the interrupt flag is restored. On the main thread it reads directly without the latch.
     */
    private fun readClipboardOnMainThread(): String {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return readClipboardNow()
        }

        val latch = CountDownLatch(1)
        val result = AtomicReference("")

        runOnUiThread {
            try {
                result.set(readClipboardNow())
            } finally {
                latch.countDown()
            }
        }

        return try {
            if (latch.await(1500, TimeUnit.MILLISECONDS)) {
                result.get().orEmpty()
            } else {
                ""
            }
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            ""
        }
    }

    /**
     * Returns the first clip item coerced to text, or empty when there is no clip, no items, or an
     * exception. On Android 10 and later, an app without focus cannot read the clipboard, so a
     * background read ends here as empty.
     */
    private fun readClipboardNow(): String {
        return try {
            val clipboard = getSystemService(
                Context.CLIPBOARD_SERVICE
            ) as ClipboardManager

            if (!clipboard.hasPrimaryClip()) {
                return ""
            }

            val clip = clipboard.primaryClip ?: return ""

            if (clip.itemCount <= 0) {
                return ""
            }

            clip.getItemAt(0)
                .coerceToText(this)
                ?.toString()
                .orEmpty()
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * A random UUID is created on the first request and stored in the native preferences, so it
     * stays the same until app data is cleared. A blank stored value is replaced with a new one.
     */
    private fun getOrCreateDeviceId(): String {
        val existingId = nativePrefs.getString(PREF_DEVICE_ID, "")
            ?.trim()
            .orEmpty()

        if (existingId.isNotBlank()) {
            return existingId
        }

        val newId = UUID.randomUUID().toString()

        nativePrefs.edit()
            .putString(PREF_DEVICE_ID, newId)
            .apply()

        return newId
    }

    /**
     * Requests the messaging token asynchronously. On success it stores the token in the finzo_fcm
     * preferences, where getFcmToken reads it, and notifies the page. force is true only when the
     * token differs from the last one announced, so repeated onResume calls with the same token
     * stay quiet.
     */
    private fun fetchFcmTokenAndNotifyWeb() {
        FirebaseMessaging.getInstance()
            .token
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    return@addOnCompleteListener
                }

                val token = task.result
                    ?.trim()
                    .orEmpty()

                if (token.isBlank()) {
                    return@addOnCompleteListener
                }

                getSharedPreferences("finzo_fcm", Context.MODE_PRIVATE)
                    .edit()
                    .putString("fcm_token", token)
                    .apply()

                notifyWebBridgeReady(force = token != lastBridgeToken)
            }
    }

    /**
     * Calls window.FinzoApp.onNativeReady, with no arguments, once a token is stored. Without
     * force, it fires only when the stored token has changed. lastBridgeToken is updated before
     * the script is posted.
     */
    private fun notifyWebBridgeReady(force: Boolean = false) {
        if (!::webView.isInitialized) return

        val prefs = getSharedPreferences("finzo_fcm", Context.MODE_PRIVATE)
        val currentToken = prefs.getString("fcm_token", "")
            ?.trim()
            .orEmpty()

        if (currentToken.isBlank()) return
        if (!force && currentToken == lastBridgeToken) return

        lastBridgeToken = currentToken

        val script = """
        (function() {
            try {
                if (
                    window.FinzoApp &&
                    typeof window.FinzoApp.onNativeReady === 'function'
                ) {
                    window.FinzoApp.onNativeReady();
                }
            } catch (e) {}
        })();
    """.trimIndent()

        // Posted to the WebView so the script runs on its UI thread whichever thread called this
        // method.
        webView.post {
            webView.evaluateJavascript(script, null)
        }
    }

    /**
     * Runs after every page finish because each load starts a fresh JavaScript context. When the
     * bridge exists, it installs FinzoClipboard.readText and replaces navigator.clipboard.readText
     * with a promise over FinzoNative.readClipboardText. It also wraps InputPasteRibbon.paste to
     * fill the target from the native clipboard, compacting or appending as the options ask, and
     * falls back to the page's own paste if anything throws.
     */
    private fun installNativeWebHelpers() {
        if (!::webView.isInitialized) {
            return
        }

        // readClipboardText returns an empty string on untrusted pages and more than 10 seconds
        // after the last touch, so in those cases the wrapped paste warns that the clipboard is
        // empty. The __finzoNativeClipboard marker keeps the wrapper from being applied twice in
        // one page.
        webView.evaluateJavascript(
            """
            (function() {
                try {
                    if (
                        !window.FinzoNative ||
                        typeof window.FinzoNative.readClipboardText !== 'function'
                    ) {
                        return;
                    }

                    const nativeReadText = function() {
                        try {
                            return Promise.resolve(
                                String(
                                    window.FinzoNative.readClipboardText() || ''
                                )
                            );
                        } catch (e) {
                            return Promise.reject(e);
                        }
                    };

                    window.FinzoClipboard =
                        window.FinzoClipboard || {};

                    window.FinzoClipboard.readText =
                        nativeReadText;

                    try {
                        if (navigator.clipboard) {
                            Object.defineProperty(
                                navigator.clipboard,
                                'readText',
                                {
                                    configurable: true,
                                    value: nativeReadText
                                }
                            );
                        }
                    } catch (e) {}

                    try {
                        const helper = window.InputPasteRibbon;

                        if (
                            helper &&
                            !helper.__finzoNativeClipboard
                        ) {
                            const originalPaste =
                                helper.paste.bind(helper);

                            helper.paste = async function(
                                target,
                                options
                            ) {
                                const opts = options || {};
                                const el = helper.target(target);

                                if (!el) {
                                    return false;
                                }

                                try {
                                    if (
                                        typeof el.blur === 'function'
                                    ) {
                                        el.blur();
                                    }

                                    let text = String(
                                        window.FinzoNative.readClipboardText() || ''
                                    ).trim();

                                    if (!text) {
                                        if (
                                            window.TopToast &&
                                            typeof window.TopToast.warning === 'function'
                                        ) {
                                            window.TopToast.warning(
                                                'Clipboard is empty.'
                                            );
                                        }
                                        return false;
                                    }

                                    if (opts.compact) {
                                        text = text.replace(/\s+/g, '');
                                    }

                                    if (opts.append) {
                                        const current = String(
                                            el.value || ''
                                        ).replace(/\s+$/, '');

                                        el.value = current
                                            ? current + '\n' + text
                                            : text;
                                    } else {
                                        el.value = text;
                                    }

                                    if (
                                        typeof opts.onChange === 'function'
                                    ) {
                                        opts.onChange();
                                    } else {
                                        el.dispatchEvent(
                                            new Event(
                                                'input',
                                                { bubbles: true }
                                            )
                                        );
                                    }

                                    if (
                                        typeof el.blur === 'function'
                                    ) {
                                        el.blur();
                                    }

                                    if (
                                        opts.successText &&
                                        window.TopToast &&
                                        typeof window.TopToast.success === 'function'
                                    ) {
                                        window.TopToast.success(
                                            opts.successText
                                        );
                                    }

                                    return true;

                                } catch (e) {
                                    return originalPaste(
                                        target,
                                        opts
                                    );
                                }
                            };

                            helper.__finzoNativeClipboard = true;
                        }
                    } catch (e) {}
                } catch (e) {}
            })();
            """.trimIndent(),
            null
        )
    }

    /**
     * Asks the page's own API helper for the update config, with the installed version code as a
     * query value. A successful response's data.update is passed back as a JSON string to
     * onAppUpdateConfig. The flag is set before the script runs, so a page without API gets no
     * second attempt in this activity.
     */
    private fun requestAppUpdateCheck() {
        if (versionCheckRequested) {
            return
        }

        if (!::webView.isInitialized) {
            return
        }

        versionCheckRequested = true

        val versionCode = getInstalledVersionCode()

        val script = """
        (function() {
            try {
                if (typeof API === 'undefined') {
                    return;
                }

                API.call(
                    'app/index.php?action=config&version_code=$versionCode',
                    { method: 'GET' }
                ).then(function(r) {

                    try {
                        if (
                            r &&
                            r.success &&
                            r.data &&
                            r.data.update &&
                            window.FinzoNative &&
                            typeof window.FinzoNative.onAppUpdateConfig === 'function'
                        ) {
                            window.FinzoNative.onAppUpdateConfig(
                                JSON.stringify(r.data.update)
                            );
                        }
                    } catch (e) {}

                }).catch(function() {});

            } catch (e) {}
        })();
    """.trimIndent()

        webView.evaluateJavascript(script, null)
    }

    /**
     * The insets listener sets the scrim to the status bar height and pads the content by the
     * status bar's top and sides and the navigation bar's bottom, so the WebView sits between the
     * bars. The saved theme color is applied without saving it again, then insets are requested so
     * the listener runs at once.
     */
    private fun setupSystemBars() {
        ViewCompat.setOnApplyWindowInsetsListener(rootContainer) { _, insets ->
            val statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            val navigationBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())

            statusBarScrim.updateLayoutParams {
                height = statusBars.top
            }

            contentContainer.setPadding(
                statusBars.left,
                statusBars.top,
                statusBars.right,
                navigationBars.bottom
            )

            insets
        }

        applyNativeThemeColor(
            colorValue = getSavedNativeThemeColor(),
            persist = false
        )

        ViewCompat.requestApplyInsets(rootContainer)
    }

    /**
     * Returns the stored color in normalized form. A missing or invalid stored value gives no
     * usable color, so applyNativeThemeColor leaves the bars unchanged.
     */
    private fun getSavedNativeThemeColor(): String {
        return normalizeThemeColor(
            nativePrefs.getString(PREF_THEME_COLOR, DEFAULT_THEME_COLOR)
                .orEmpty()
        ).orEmpty()
    }

    /**
     * Accepts #rrggbb, #rgb and rgb()/rgba() text and returns lowercase #rrggbb, or null. The
     * input is trimmed and lowercased first, and the regexes must match the whole string. Short
     * hex doubles each digit, so #1af becomes #11aaff.
     */
    private fun normalizeThemeColor(value: String): String? {
        val raw = value
            .trim()
            .lowercase(Locale.ROOT)

        val hex = when {
            Regex("#[0-9a-f]{6}").matches(raw) -> raw

            Regex("#[0-9a-f]{3}").matches(raw) -> {
                "#" + raw
                    .substring(1)
                    .map { char -> "$char$char" }
                    .joinToString("")
            }

            raw.startsWith("rgb(") || raw.startsWith("rgba(") -> {
                // Only the first three numbers are used, so rgb(18, 52, 86) gives #123456 and an
                // rgba alpha value is ignored.
                val channels = Regex("\\d+")
                    .findAll(raw)
                    .take(3)
                    .map { match -> match.value.toIntOrNull() ?: -1 }
                    .toList()

                // Fewer than three numbers, as in rgb(10, 20), or any channel above 255 rejects
                // the value.
                if (channels.size != 3 || channels.any { channel -> channel !in 0..255 }) {
                    return null
                }

                String.format(
                    Locale.US,
                    "#%02x%02x%02x",
                    channels[0],
                    channels[1],
                    channels[2]
                )
            }

            else -> return null
        }

        // Final parse check; a value that Color.parseColor rejects returns null.
        return try {
            Color.parseColor(hex)
            hex
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Paints the status bar scrim, both system bars and the retry button with the color, and picks
     * dark or light bar icons from its luminance. persist true saves the color for later launches;
     * startup and onResume pass false because they re-apply the stored value. On API 29 and later,
     * contrast enforcement is turned off so the system does not add its own scrim over the color.
     */
    private fun applyNativeThemeColor(
        colorValue: String,
        persist: Boolean
    ) {
        val normalized = normalizeThemeColor(colorValue) ?: return

        val color = try {
            Color.parseColor(normalized)
        } catch (_: Exception) {
            return
        }

        if (persist) {
            nativePrefs.edit()
                .putString(PREF_THEME_COLOR, normalized)
                .apply()
        }

        val lightSystemBars = isThemeColorLight(color)

        if (::statusBarScrim.isInitialized) {
            statusBarScrim.setBackgroundColor(color)
        }

        window.statusBarColor = color
        window.navigationBarColor = color

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            window.navigationBarDividerColor = color
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
            window.isStatusBarContrastEnforced = false
        }

        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = lightSystemBars
            isAppearanceLightNavigationBars = lightSystemBars
        }

        if (::retryButton.isInitialized) {
            // On light colors the retry text is black, on dark colors it is white, using the same
            // test as the bar icons.
            retryButton.backgroundTintList = ColorStateList.valueOf(color)
            retryButton.setTextColor(
                if (lightSystemBars) Color.BLACK else Color.WHITE
            )
        }
    }

    /**
     * Converts an sRGB channel to linear light. The 0 to 255 value is scaled to 0 to 1; values up
     * to 0.03928 are divided by 12.92, and larger ones become ((c + 0.055) / 1.055) to the power
     * 2.4. For example, 255 gives 1.0 and 128 gives about 0.216.
     */
    private fun linearChannel(value: Int): Double {
        val channel = value / 255.0

        return if (channel <= 0.03928) {
            channel / 12.92
        } else {
            ((channel + 0.055) / 1.055).pow(2.4)
        }
    }

    /**
     * Weighted relative luminance; 0.30 or more counts as light and gets dark icons. Mid grey
     * #808080 gives about 0.216 and keeps light icons, while pure yellow gives 0.2126 + 0.7152 =
     * 0.9278 and gets dark icons.
     */
    private fun isThemeColorLight(color: Int): Boolean {
        val luminance =
            0.2126 * linearChannel(Color.red(color)) +
                    0.7152 * linearChannel(Color.green(color)) +
                    0.0722 * linearChannel(Color.blue(color))

        return luminance >= 0.30
    }

    /**
     * Reads the page's --primary CSS custom property and sends it to setThemeColor, which
     * normalizes, applies and saves it. Trust is checked before posting and again inside the
     * posted block, because a navigation can change it in between. Named colors such as blue fail
     * normalization and leave the bars unchanged.
     */
    private fun requestThemeColorSyncFromWeb() {
        if (!::webView.isInitialized) return
        if (!currentWebPageTrusted) return

        webView.post {
            if (!currentWebPageTrusted) return@post

            webView.evaluateJavascript(
                """
            (function() {
                try {
                    var color = '';

                    if (document && document.documentElement) {
                        color = String(
                            getComputedStyle(document.documentElement)
                                .getPropertyValue('--primary') || ''
                        ).trim();
                    }

                    if (
                        color &&
                        window.FinzoNative &&
                        typeof window.FinzoNative.setThemeColor === 'function'
                    ) {
                        window.FinzoNative.setThemeColor(color);
                    }
                } catch (e) {}
            })();
            """.trimIndent(),
                null
            )
        }
    }

    /**
     * Sets up the WebView before the first load. JavaScript and DOM storage are on, zoom is off,
     * file URLs are blocked, mixed content is refused, and multiple windows are enabled so
     * window.open reaches onCreateWindow. The user agent gets an app name and version suffix, the
     * bridge is attached as FinzoNative, and downloads, file choosers and navigation are routed to
     * this activity's methods.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Third-party cookies are allowed for this WebView, so embedded content from other hosts
        // can keep its own session.
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        val settings = webView.settings

        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true

        settings.cacheMode = WebSettings.LOAD_DEFAULT

        settings.builtInZoomControls = false
        settings.displayZoomControls = false
        settings.setSupportZoom(false)

        settings.loadWithOverviewMode = false
        settings.useWideViewPort = true

        settings.allowFileAccess = false
        settings.allowContentAccess = true
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.setSupportMultipleWindows(true)

        // Appends to the default user agent instead of replacing it, so the server still sees the
        // usual WebView identification.
        settings.userAgentString =
            "${settings.userAgentString} FINZO-ANDROID/${getInstalledVersionName()}"

        webView.addJavascriptInterface(
            FinzoNativeBridge(),
            "FinzoNative"
        )

        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false

        // Remember the last touch so clipboard reads can be tied to a user gesture.
        webView.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                lastWebViewTouchAt = SystemClock.elapsedRealtime()
            }

            // Returning false leaves the touch to WebView's normal handling; the listener only
            // records the time.
            false
        }

        // The content length argument is not used; the URL, user agent, Content-Disposition and
        // MIME type go to handleDownload.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            handleDownload(url, userAgent, contentDisposition, mimeType)
        }

        webView.webViewClient = createFinzoWebViewClient()

        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>?>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // With no callback there is nothing to answer, so the request is declined.
                if (filePathCallback == null) {
                    return false
                }

                return openFilePicker(
                    filePathCallback = filePathCallback,
                    params = fileChooserParams
                )
            }

            // Gives WebView a detached WebView through WebViewTransport; it is never added to the
            // layout. The new window's first navigation goes through the client set below, which
            // loads or hands off the URL and then destroys that WebView. isUserGesture is not
            // checked, so windows opened by script are handled the same way.
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                val popupWebView = WebView(this@MainActivity)

                CookieManager.getInstance().setAcceptCookie(true)

                // Popups are not shown; their target opens in the main view or externally.
                popupWebView.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(
                        view: WebView?,
                        request: WebResourceRequest?
                    ): Boolean {
                        val target = request?.url ?: return false
                        val targetUrl = target.toString()

                        if (isInternalFinzoUrl(targetUrl)) {
                            webView.loadUrl(targetUrl)
                        } else {
                            openExternalUrl(target)
                        }

                        popupWebView.destroy()
                        return true
                    }
                }

                val transport = resultMsg?.obj as? WebView.WebViewTransport
                    ?: run {
                        popupWebView.destroy()
                        return false
                    }

                transport.setWebView(popupWebView)
                // sendToTarget hands the new WebView back to the opener and must follow
                // setWebView.
                resultMsg.sendToTarget()

                return true
            }
        }
    }

    /**
     * Both shouldOverrideUrlLoading variants go through handleUrl. Trust is recomputed at page
     * start, commit and finish, so a redirect off the host clears it. Commit hides the splash and
     * any error; finish reinstalls page helpers, syncs the theme, re-announces the token and
     * requests update config once. Only main-frame failures show the error overlay.
     */
    private fun createFinzoWebViewClient(): WebViewClient {
        return object : WebViewClient() {
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                url: String?
            ): Boolean {
                // Older API path: a null or blank URL is left to the WebView.
                return url?.takeIf { it.isNotBlank() }?.let(::handleUrl) ?: false
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                return request?.url?.toString()?.let(::handleUrl) ?: false
            }

            override fun onPageStarted(
                view: WebView?,
                url: String?,
                favicon: android.graphics.Bitmap?
            ) {
                // Recomputed at page start, so the bridge refuses calls while an off-host page is
                // loading.
                currentWebPageTrusted = isTrustedFinzoPageUrl(url)
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageCommitVisible(view: WebView?, url: String?) {
                super.onPageCommitVisible(view, url)

                currentWebPageTrusted = isTrustedFinzoPageUrl(url)

                hideError()

                if (!splashHidden) {
                    hideSplash()
                }

                flushWebViewCookies()
                requestNotificationPermissionIfNeeded()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                currentWebPageTrusted = isTrustedFinzoPageUrl(url)

                flushWebViewCookies()

                installNativeWebHelpers()

                requestThemeColorSyncFromWeb()

                // force true, because each freshly loaded page needs its own onNativeReady call
                // even when the token is unchanged.
                notifyWebBridgeReady(force = true)

                requestAppUpdateCheck()
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)

                // With no internet the offline message is shown; otherwise the generic load
                // failure. Either way errorVisible lets checkNetworkRestored reload once the
                // network validates.
                if (request?.isForMainFrame == true) {
                    if (!isInternetAvailable()) {
                        showNoInternetError()
                    } else {
                        showError(
                            title = "Unable to load FINZO",
                            message = "Something went wrong while loading the app. Please try again."
                        )
                    }
                }
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                super.onReceivedHttpError(view, request, errorResponse)

                // Only 5xx responses on the main frame switch to the error screen; 4xx pages are
                // left for the site to display.
                if (
                    request?.isForMainFrame == true &&
                    (errorResponse?.statusCode ?: 0) >= 500
                ) {
                    showError(
                        title = "FINZO is temporarily unavailable",
                        message = "Our server could not complete the request. Please try again shortly."
                    )
                }
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                // Every certificate error is cancelled, never proceeded, and the page is replaced
                // by the error overlay.
                handler?.cancel()

                showError(
                    title = "Secure connection failed",
                    message = "FINZO could not establish a secure connection. Please try again."
                )
            }
        }
    }

    /**
     * Requires https and a host equal to the app host or ending in a dot plus that host. A
     * subdomain passes; http fails, and so does a host that merely ends in the same letters
     * without the dot.
     */
    private fun isTrustedFinzoPageUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) {
            return false
        }

        return try {
            val uri = Uri.parse(url)
            val scheme = uri.scheme?.lowercase(Locale.ROOT)
            val host = uri.host?.lowercase(Locale.ROOT)

            scheme == "https" &&
                    (
                            host == FINZO_HOST ||
                                    host?.endsWith(".$FINZO_HOST") == true
                            )
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Uses the same host rule as isTrustedFinzoPageUrl but also accepts http. It decides
     * navigation, Referer, popups and notification targets, not bridge trust, so an http page
     * stays in the WebView but has an untrusted bridge.
     */
    fun isInternalFinzoUrl(url: String): Boolean {
        return try {
            val uri = Uri.parse(url)
            val scheme = uri.scheme?.lowercase(Locale.ROOT)
            val host = uri.host?.lowercase(Locale.ROOT)

            (scheme == "https" || scheme == "http") &&
                    (
                            host == FINZO_HOST ||
                                    host?.endsWith(".$FINZO_HOST") == true
                            )
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Returning false lets the WebView load internal URLs itself. Anything else, including schemes
     * such as mailto or tel, goes to openExternalUrl and returns true to stop the WebView from
     * loading it.
     */
    private fun handleUrl(url: String): Boolean {
        return try {
            if (isInternalFinzoUrl(url)) {
                false
            } else {
                val uri = Uri.parse(url)
                openExternalUrl(uri)
                true
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Shows a chooser titled Open with, limited by CATEGORY_BROWSABLE to browsable activities. If
     * no app can open the URL, the exception is swallowed and the user gets no feedback.
     */
    fun openExternalUrl(uri: Uri) {
        flushWebViewCookies()

        try {
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                addCategory(Intent.CATEGORY_BROWSABLE)
            }

            startActivity(Intent.createChooser(intent, "Open with"))
        } catch (_: Exception) {
        }
    }

    /**
     * Runs on every page commit, but only prompts on API 33 and later, only when the permission is
     * not granted, and only once. The asked flag is written before launching so further commits
     * while the dialog is open do not relaunch it.
     */
    private fun requestNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return
        }

        val alreadyGranted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED

        if (alreadyGranted) {
            return
        }

        val alreadyAsked = nativePrefs.getBoolean(
            PREF_NOTIFICATION_PERMISSION_ASKED,
            false
        )

        if (alreadyAsked) {
            return
        }

        nativePrefs.edit()
            .putBoolean(PREF_NOTIFICATION_PERMISSION_ASKED, true)
            .apply()

        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Checks three extras in order and uses the first present, then keeps it only if
     * sanitizeFinzoUrl accepts it. Null means the default start URL is used.
     */
    private fun getNotificationTarget(sourceIntent: Intent?): String? {
        if (sourceIntent == null) {
            return null
        }

        val rawUrl = sourceIntent.getStringExtra("finzo_notification_url")
            ?: sourceIntent.getStringExtra("target_url")
            ?: sourceIntent.getStringExtra("url")
            ?: return null

        return sanitizeFinzoUrl(rawUrl)
    }

    /**
     * A path with one leading slash is attached to the app host over https, so /wallet?id=3
     * becomes an https URL on that host. A value starting with // is a scheme-relative URL, not a
     * path, and fails isInternalFinzoUrl. Absolute URLs must pass that check; anything else gives
     * null.
     */
    private fun sanitizeFinzoUrl(raw: String): String? {
        val value = raw.trim()

        if (value.isBlank()) {
            return null
        }

        if (value.startsWith("/") && !value.startsWith("//")) {
            return "https://$FINZO_HOST$value"
        }

        return if (isInternalFinzoUrl(value)) {
            value
        } else {
            null
        }
    }

    /**
     * setIntent keeps getIntent current for later reads. A valid target clears the error overlay
     * directly and loads in the existing WebView; the splash state is left as it is.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)

        val target = getNotificationTarget(intent) ?: return

        flushWebViewCookies()

        if (::webView.isInitialized) {
            errorContainer.visibility = View.GONE
            errorVisible = false

            webView.visibility = View.VISIBLE
            webView.loadUrl(target)
        }
    }

    /**
     * Disables the button for 800 ms after each tap to stop repeated reloads. With internet, it
     * reloads the current page, or loads the start URL if nothing has loaded yet; offline, it
     * shows the offline message again.
     */
    private fun setupRetryButton() {
        retryButton.setOnClickListener {
            retryButton.isEnabled = false

            if (isInternetAvailable()) {
                hideError()

                val currentUrl = webView.url

                if (!currentUrl.isNullOrBlank()) {
                    webView.reload()
                } else {
                    webView.loadUrl(FINZO_APP_URL)
                }
            } else {
                showNoInternetError()
            }

            retryButton.postDelayed({
                retryButton.isEnabled = true
            }, 800)
        }
    }

    private fun showNoInternetError() {
        showError(
            title = "No internet connection",
            message = "Check your internet connection and try again."
        )
    }

    /**
     * Posts to the UI thread because the network callback calls it from another thread. It removes
     * the splash, hides the WebView and fades the overlay in over 200 ms; errorVisible is set
     * first so back handling and network recovery react to it.
     */
    private fun showError(title: String, message: String) {
        runOnUiThread {
            errorVisible = true

            hideSplashImmediately()

            errorTitle.text = title
            errorMessage.text = message

            webView.visibility = View.GONE

            errorContainer.alpha = 0f
            errorContainer.visibility = View.VISIBLE

            errorContainer.animate()
                .alpha(1f)
                .setDuration(200)
                .start()
        }
    }

    /**
     * Does nothing unless the overlay is up, so onPageCommitVisible can call it on every load.
     */
    private fun hideError() {
        runOnUiThread {
            if (!errorVisible) {
                return@runOnUiThread
            }

            errorVisible = false

            errorContainer.visibility = View.GONE
            webView.visibility = View.VISIBLE
        }
    }

    /**
     * Requires the active network to report both INTERNET and VALIDATED, so a connected network
     * that has not passed the system's connectivity check counts as offline.
     */
    private fun isInternetAvailable(): Boolean {
        val network = connectivityManager.activeNetwork ?: return false

        val capabilities =
            connectivityManager.getNetworkCapabilities(network) ?: return false

        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * Registers for default-network changes; a failure is recorded so onDestroy skips
     * unregistering.
     */
    private fun registerNetworkCallback() {
        try {
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
            networkCallbackRegistered = true
        } catch (_: Exception) {
            networkCallbackRegistered = false
        }
    }

    /**
     * Recovers only when an error overlay is up and the network validates, then reloads the
     * current page or loads the start URL. errorVisible covers every error, so a server error
     * screen also reloads when a network callback fires.
     */
    private fun checkNetworkRestored() {
        runOnUiThread {
            if (!errorVisible || !isInternetAvailable()) {
                return@runOnUiThread
            }

            hideError()

            val currentUrl = webView.url

            if (!currentUrl.isNullOrBlank()) {
                webView.reload()
            } else {
                webView.loadUrl(FINZO_APP_URL)
            }
        }
    }

    /**
     * On the error screen, back asks to exit instead of navigating the hidden WebView. Otherwise
     * it walks the WebView history and asks to exit from the first page.
     */
    private fun setupBackButton() {
        onBackPressedDispatcher.addCallback(this) {
            if (errorVisible) {
                showExitConfirmation()
            } else if (webView.canGoBack()) {
                webView.goBack()
            } else {
                showExitConfirmation()
            }
        }
    }

    /**
     * Cancel only closes the dialog; Exit flushes cookies before finishing.
     */
    private fun showExitConfirmation() {
        AlertDialog.Builder(this)
            .setTitle("Exit FINZO?")
            .setMessage("Are you sure you want to close the app?")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Exit") { _, _ ->
                flushWebViewCookies()
                finish()
            }
            .show()
    }

    /**
     * One 1,600 ms pulse of scale 0.92 to 1.08 to 0.92 and alpha 0.82 to 1 to 0.82. When it ends
     * and the splash is still up, a new set starts, which makes a loop. Cancelling an AnimatorSet
     * also calls onAnimationEnd, which is why both hide methods set splashHidden before
     * cancelling.
     */
    private fun startSplashAnimation() {
        val scaleX = ObjectAnimator.ofFloat(
            splashLogo,
            View.SCALE_X,
            0.92f,
            1.08f,
            0.92f
        )

        val scaleY = ObjectAnimator.ofFloat(
            splashLogo,
            View.SCALE_Y,
            0.92f,
            1.08f,
            0.92f
        )

        val fade = ObjectAnimator.ofFloat(
            splashLogo,
            View.ALPHA,
            0.82f,
            1f,
            0.82f
        )

        splashAnimator = AnimatorSet().apply {
            playTogether(scaleX, scaleY, fade)
            duration = 1600

            start()

            addListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: android.animation.Animator) {
                    if (!splashHidden) {
                        startSplashAnimation()
                    }
                }
            })
        }
    }

    /**
     * Fades the WebView in and the splash out over 280 ms, then removes the splash from the
     * layout.
     */
    private fun hideSplash() {
        splashHidden = true
        splashAnimator?.cancel()

        webView.visibility = View.VISIBLE
        webView.alpha = 0f
        webView.animate()
            .alpha(1f)
            .setDuration(280)
            .start()

        splashContainer.animate()
            .alpha(0f)
            .setDuration(280)
            .withEndAction {
                splashContainer.visibility = View.GONE
            }
            .start()
    }

    /**
     * Used when an error must be visible at once; splashHidden makes it do nothing after either
     * hide method has run.
     */
    private fun hideSplashImmediately() {
        if (splashHidden) {
            return
        }

        splashHidden = true
        splashAnimator?.cancel()
        splashContainer.visibility = View.GONE
    }

    /**
     * Restarts the cookie flush loop, forwards to updateManager, and re-applies the stored theme.
     * It then asks the page for its current color and re-checks the push token, since either may
     * have changed while paused.
     */
    override fun onResume() {
        super.onResume()

        startCookiePersistence()

        if (::updateManager.isInitialized) {
            updateManager.onResume()
        }

        applyNativeThemeColor(
            colorValue = getSavedNativeThemeColor(),
            persist = false
        )

        if (::webView.isInitialized) {
            requestThemeColorSyncFromWeb()
            fetchFcmTokenAndNotifyWeb()
        }
    }

    /**
     * Stops the repeating flush and writes cookies once before the activity may be stopped or
     * killed.
     */
    override fun onPause() {
        stopCookiePersistence()
        super.onPause()
    }

    override fun onStop() {
        flushWebViewCookies()
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        flushWebViewCookies()
        // Saves the WebView history into the bundle for restoreState in onCreate.
        webView.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    /**
     * Answers any open file chooser with null, deletes an unclaimed camera file and drops parked
     * downloads. It then stops the flush loop, unregisters the network callback, and detaches the
     * bridge, listeners and clients before destroying the WebView.
     */
    override fun onDestroy() {
        fileUploadCallback?.onReceiveValue(null)
        fileUploadCallback = null
        cleanupPendingCameraCapture(false)

        pendingDownload = null
        pendingInlineDownload = null

        cookieFlushHandler.removeCallbacks(cookieFlushRunnable)
        flushWebViewCookies()

        if (::updateManager.isInitialized) {
            updateManager.destroy()
        }

        if (::connectivityManager.isInitialized && networkCallbackRegistered) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback)
            } catch (_: Exception) {
            }
        }

        splashAnimator?.cancel()
        currentWebPageTrusted = false

        if (::webView.isInitialized) {
            webView.stopLoading()
            webView.setDownloadListener(null)
            webView.setOnTouchListener(null)
            webView.removeJavascriptInterface("FinzoNative")
            webView.webChromeClient = null
            // A plain WebViewClient replaces the custom one, so its navigation and error hooks
            // stop running.
            webView.webViewClient = WebViewClient()
            webView.destroy()
        }

        super.onDestroy()
    }

    /**
     * Exposed to page JavaScript as window.FinzoNative. Its methods run on a WebView background
     * thread, so UI work is posted with runOnUiThread and trust is read from the volatile flag.
     * The version, device model, OS, locale and timezone getters and persistCookies answer any
     * page; the others return early unless currentWebPageTrusted is true.
     */
    private inner class FinzoNativeBridge {

        /**
         * Returns the stored push token. The result is empty both before a token exists and on an
         * untrusted page.
         */
        @JavascriptInterface
        fun getFcmToken(): String {
            if (!currentWebPageTrusted) {
                return ""
            }

            return getSharedPreferences("finzo_fcm", Context.MODE_PRIVATE)
                .getString("fcm_token", "")
                .orEmpty()
        }

        /**
         * Validates the color on the bridge thread, then applies and saves it on the UI thread.
         */
        @JavascriptInterface
        fun setThemeColor(color: String) {
            if (!currentWebPageTrusted) {
                return
            }

            val normalized = normalizeThemeColor(color) ?: return

            runOnUiThread {
                applyNativeThemeColor(
                    colorValue = normalized,
                    persist = true
                )
            }
        }

        @JavascriptInterface
        fun readClipboardText(): String {
            if (!currentWebPageTrusted) {
                return ""
            }

            // Only hand out the clipboard shortly after the user touched the page.
            val touchAgeMs = SystemClock.elapsedRealtime() - lastWebViewTouchAt

            // Example: a touch 3 seconds ago gives an age of 3,000 ms, so the read goes ahead.
            // Before any touch the age equals the time since boot, which is normally far above
            // 10,000 ms, so the result is empty.
            if (touchAgeMs < 0 || touchAgeMs > 10_000) {
                return ""
            }

            // Blocks this bridge thread for up to 1.5 seconds while the main thread reads the
            // clipboard.
            return readClipboardOnMainThread()
        }

        @JavascriptInterface
        fun getDeviceId(): String {
            if (!currentWebPageTrusted) {
                return ""
            }

            // Creates and stores the id on the first call from a trusted page.
            return getOrCreateDeviceId()
        }

        /**
         * Called back by the script from convertBlobToNativeDownload, and open to any trusted
         * page. Work moves to the UI thread because handleInlineDataDownload may launch a
         * permission request. A blank name is replaced with a generated one, and a blank type with
         * application/octet-stream.
         */
        @JavascriptInterface
        fun saveDataUrl(
            dataUrl: String,
            fileName: String,
            mimeType: String
        ) {
            if (!currentWebPageTrusted) {
                return
            }

            if (dataUrl.isBlank()) {
                return
            }

            runOnUiThread {
                val safeMime = mimeType
                    .takeIf { it.isNotBlank() }
                    ?: "application/octet-stream"

                val safeName = fileName
                    .takeIf { it.isNotBlank() }
                    ?: guessDownloadFileName("", safeMime)

                handleInlineDataDownload(
                    dataUrl = dataUrl,
                    fileName = safeName,
                    fallbackMimeType = safeMime
                )
            }
        }

        @JavascriptInterface
        fun getAppVersionName(): String {
            return getInstalledVersionName()
        }

        @JavascriptInterface
        fun getAppVersionCode(): String {
            return getInstalledVersionCode().toString()
        }

        @JavascriptInterface
        fun getDeviceModel(): String {
            // If the model already starts with the manufacturer, the model alone is returned. For
            // example, maker M with model M 5 gives M 5, while model Z9 gives M Z9.
            val manufacturer = Build.MANUFACTURER.trim()
            val model = Build.MODEL.trim()

            return if (
                manufacturer.isNotBlank() &&
                !model.startsWith(manufacturer, ignoreCase = true)
            ) {
                "$manufacturer $model"
            } else {
                model
            }
        }

        @JavascriptInterface
        fun getOsVersion(): String {
            return "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})"
        }

        @JavascriptInterface
        fun getLocale(): String {
            return try {
                // Returns a standard language tag such as en-US; the fallback uses Locale's
                // toString format.
                Locale.getDefault().toLanguageTag()
            } catch (_: Exception) {
                Locale.getDefault().toString()
            }
        }

        @JavascriptInterface
        fun getTimezone(): String {
            return try {
                TimeZone.getDefault().id
            } catch (_: Exception) {
                ""
            }
        }

        @JavascriptInterface
        fun onAppUpdateConfig(json: String) {
            if (!currentWebPageTrusted) {
                return
            }

            // Passes the JSON from requestAppUpdateCheck's script to updateManager as is. It runs
            // on the bridge thread, not the UI thread.
            updateManager.handleConfig(json)
        }

        /**
         * Caps the title at 120, the text at 4,000 and the URL at 2,048 characters, and needs
         * either text or a URL. The body is the text, a blank line, then the URL when both are
         * given. Returns true once the share is queued; a later failure to open the chooser only
         * shows a toast.
         */
        @JavascriptInterface
        fun shareText(
            title: String?,
            text: String?,
            url: String?
        ): Boolean {
            if (!currentWebPageTrusted) {
                return false
            }

            val cleanTitle = title?.trim().orEmpty().take(120)
            val cleanText = text?.trim().orEmpty().take(4000)
            val cleanUrl = url?.trim().orEmpty().take(2048)

            if (cleanText.isBlank() && cleanUrl.isBlank()) {
                return false
            }

            runOnUiThread {
                try {
                    val body = buildString {
                        if (cleanText.isNotBlank()) {
                            append(cleanText)
                        }

                        if (cleanUrl.isNotBlank()) {
                            if (isNotEmpty()) {
                                append("\n\n")
                            }

                            append(cleanUrl)
                        }
                    }

                    val sendIntent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, body)

                        if (cleanTitle.isNotBlank()) {
                            putExtra(Intent.EXTRA_SUBJECT, cleanTitle)
                        }
                    }

                    startActivity(
                        Intent.createChooser(
                            sendIntent,
                            cleanTitle.ifBlank { "Share from FINZO" }
                        )
                    )
                } catch (_: Exception) {
                    Toast.makeText(
                        this@MainActivity,
                        "Unable to open share options.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            return true
        }

        @JavascriptInterface
        fun persistCookies() {
            runOnUiThread {
                flushWebViewCookies()
            }
        }
    }
}
