/*
 * Shared Robolectric setup for the suite. Before each test it pauses the Choreographer,
 * initialises Firebase and reports a validated online network. After each test it clears Firebase
 * instances and FileProvider's static cache, so state does not carry into the next test. Tests
 * call start to launch MainActivity, idle to move the main looper in 50 ms steps, loadPage to
 * replay a page load through the WebView client, and native to call the page bridge. The accessors
 * read Robolectric shadows of whichever activity start launched last.
 */
package com.melsazo.app

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import androidx.core.content.FileProvider
import com.google.firebase.FirebaseApp
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Plays Android's part around the app: Firebase's init provider, the network, the clock. */
@RunWith(RobolectricTestRunner::class)
abstract class FinzoTestBase {

    val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Reassigned by every start, so activity and the shadow-based accessors always refer to the
     * latest launch.
     */
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val webClient: WebViewClient get() = shadowOf(activity.webView).webViewClient
    /**
     * Null until the activity asks its WebView to load a URL.
     */
    val loadedUrl: String? get() = shadowOf(activity.webView).lastLoadedUrl

    @Before
    fun androidPart() {
        // With the Choreographer paused, frame callbacks run only as idle advances the clock.
        ShadowChoreographer.setPaused(true)
        // Does what Firebase's init provider would do when the app starts on a device.
        FirebaseApp.initializeApp(context)
        setOnline(true)
    }

    @After
    fun clearStatics() {
        FirebaseApp.clearInstancesForTest()
        // FileProvider keeps a static cache; clearing it by reflection makes each test resolve
        // paths against its own application again.
        FileProvider::class.java.getDeclaredField("sCache")
            .apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    fun setOnline(online: Boolean) {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        // Empty capabilities mean offline; online needs both INTERNET and VALIDATED.
        if (online) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        // Only the active network's capabilities change; the network object itself stays the same.
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    /** Starts the launcher activity as Android does, with an optional notification's extras. */
    fun start(extras: Intent.() -> Unit = {}): MainActivity {
        // The manifest's launcher intent, so the activity starts as from the home screen; extras
        // can add notification data.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!.apply(extras)
        // setup drives the activity through create, start, resume and becoming visible.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idle()
        return activity
    }

    /** Lets the main looper run; the pulsing splash holds frames, so the clock moves in steps. */
    fun idle(millis: Long = 1_000) {
        // Runs in 50 ms slices: the default 1000 ms gives 20 slices, 1020 also gives 20, and
        // anything under 50 gives none.
        repeat((millis / 50).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
    }

    /** The page's part: a FINZO page that loads and finishes. */
    fun loadPage(url: String = "https://app-portal.example/app") {
        // The callback order a real WebView uses for a finished load; idle then runs whatever the
        // activity posted.
        webClient.onPageStarted(activity.webView, url, null)
        webClient.onPageCommitVisible(activity.webView, url)
        webClient.onPageFinished(activity.webView, url)
        idle()
    }

    /** Calls FinzoNative as the page's script does. */
    fun native(method: String, vararg args: Any?): Any? {
        val bridge = shadowOf(activity.webView).getJavascriptInterface("FinzoNative")
        // Takes the first public method with that name, so overloads are not told apart, and the
        // arguments must fit its parameters.
        return bridge.javaClass.methods.first { it.name == method }.invoke(bridge, *args)
    }

    /** A request as the WebView hands it to its client. */
    fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        // hasGesture is true and the method is GET; passing mainFrame false marks the request as a
        // sub-resource.
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
