/*
 * Shows a streaming page in a WebView and keeps its playback in step with other members of a room
 * through SyncClient. Local play, pause, seek and navigation events come from page script through
 * JsBridge, exposed as window.AndroidSync, and are forwarded to the client. Remote events arrive
 * on the client callback. They are replayed either by loading a URL or by calling
 * window.__sybeMexApplyRemote, which the injected inject.js is expected to define. isNavigating,
 * pendingSyncState and lastAppliedRemoteUrl link these paths, so state that arrives during a load
 * waits for onPageFinished and a remotely applied navigation is not echoed back.
 */
package de.sybemex.rtlplus

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.webkit.UserAgentMetadata
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import org.json.JSONObject

class PlayerActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_SERVER_URL = "server_url"
        const val EXTRA_ROOM_ID = "room_id"
        const val EXTRA_TARGET_URL = "target_url"

        /** true = Desktop-Chrome-User-Agent nutzen (z.B. für Netflix),
         *  der mobile "; wv"-WebView-Token wird dann nicht mitgesendet. */
        const val EXTRA_DESKTOP_UA = "desktop_ua"
    }

    private lateinit var webView: WebView
    private lateinit var statusText: TextView
    private lateinit var syncClient: SyncClient

    /**
     * Set by a remote-triggered loadUrl and cleared in onPageFinished. While it is true, play,
     * pause and seek events are held back instead of being run against a page that has no injected
     * script yet.
     */
    private var isNavigating = false
    private var lastAppliedRemoteUrl: String? = null
    /**
     * Holds only the newest deferred event. For example, a pause followed by ("seek", 42.0) during
     * a load leaves only the seek to apply.
     */
    private var pendingSyncState: Pair<String, Double?>? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)

        // All three string extras are required, and a missing one throws here. MainActivity sets
        // them all.
        val serverUrl = intent.getStringExtra(EXTRA_SERVER_URL)!!
        val roomId = intent.getStringExtra(EXTRA_ROOM_ID)!!
        val targetUrl = intent.getStringExtra(EXTRA_TARGET_URL)!!
        val useDesktopUa = intent.getBooleanExtra(EXTRA_DESKTOP_UA, false)

        webView = findViewById(R.id.webView)
        statusText = findViewById(R.id.statusText)
        statusText.text = getString(R.string.status_connecting, roomId)

        syncClient = SyncClient(
            serverUrl = serverUrl,
            roomId = roomId,
            onRemoteEvent = { type, time, url ->
                runOnUiThread {
                    // Only http and https URLs are loaded, and other navigate targets are dropped
                    // silently. Clearing pendingSyncState discards any state that was queued for
                    // the page being replaced.
                    if (type == "navigate" && url != null) {
                        if (isWebUrl(url)) {
                            // Remembered so that when the new page reports this same URL through
                            // onLocalNavigate, it is not sent to the room again.
                            lastAppliedRemoteUrl = url
                            isNavigating = true
                            pendingSyncState = null
                            webView.loadUrl(url)
                        }
                    } else if (isNavigating) {
                        // Seite lädt noch; Zustand nach onPageFinished anwenden
                        pendingSyncState = Pair(type, time)
                    } else {
                        // A time of 12.5 becomes the JS literal 12.5, and null becomes null.
                        // JSONObject.quote turns the type into a valid JS string literal. The
                        // leading && check makes the call do nothing if the injected function is
                        // not defined.
                        val timeJs = time?.toString() ?: "null"
                        webView.evaluateJavascript(
                            "window.__sybeMexApplyRemote && " +
                            "window.__sybeMexApplyRemote(${JSONObject.quote(type)}, $timeJs);",
                            null
                        )
                    }
                }
            },
            onStatusChange = { connected, attempt ->
                runOnUiThread {
                    // Connected takes priority. Otherwise a positive attempt count shows the
                    // reconnecting text with that number, and attempt 0 shows the initial
                    // connecting text.
                    statusText.text = when {
                        connected -> getString(R.string.status_connected, roomId)
                        attempt > 0 -> getString(R.string.status_reconnecting, roomId, attempt)
                        else -> getString(R.string.status_connecting, roomId)
                    }
                }
            }
        )
        syncClient.connect()

        // Sofort neu verbinden, sobald wieder ein Netz da ist.
        val connectivity = getSystemService(ConnectivityManager::class.java)
        val callback = object : ConnectivityManager.NetworkCallback() {
            // onAvailable runs on a ConnectivityManager callback thread rather than the UI thread,
            // and it calls reconnectNow from there.
            override fun onAvailable(network: Network) = syncClient.reconnectNow()
        }
        // The instance is kept so onDestroy can unregister exactly this callback.
        networkCallback = callback
        connectivity.registerNetworkCallback(
            NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
            callback
        )

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true

            // Autoplay erlauben, damit Sync-Events ohne Nutzergeste greifen.
            mediaPlaybackRequiresUserGesture = false

            val defaultUa = WebSettings.getDefaultUserAgent(this@PlayerActivity)
            // Pulls the version from the default WebView UA, so "Chrome/120.0.6099.230" gives
            // "120.0.6099.230". If there is no match, chrome is null and the desktop branch is
            // skipped even when it was requested.
            val chrome = """Chrome/([\d.]+)""".toRegex().find(defaultUa)?.groupValues?.get(1)

            // The UA string claims Chrome on 64-bit Windows at the WebView's real version. When
            // client-hint metadata is supported, it is set to match: Windows, x86, 64-bit, not
            // mobile.
            if (useDesktopUa && chrome != null) {
                userAgentString =
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) " +
                    "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/$chrome Safari/537.36"
                if (WebViewFeature.isFeatureSupported(WebViewFeature.USER_AGENT_METADATA)) {
                    // The major version is the text before the first dot, e.g. "120" from
                    // "120.0.6099.230".
                    val major = chrome.substringBefore(".")
                    WebSettingsCompat.setUserAgentMetadata(
                        this,
                        UserAgentMetadata.Builder()
                            .setBrandVersionList(listOf(
                                UserAgentMetadata.BrandVersion.Builder()
                                    .setBrand("Chromium").setMajorVersion(major).setFullVersion(chrome).build(),
                                UserAgentMetadata.BrandVersion.Builder()
                                    .setBrand("Google Chrome").setMajorVersion(major).setFullVersion(chrome).build(),
                                UserAgentMetadata.BrandVersion.Builder()
                                    .setBrand("Not.A/Brand").setMajorVersion("24").setFullVersion("24.0.0.0").build()
                            ))
                            .setFullVersion(chrome)
                            .setPlatform("Windows")
                            .setPlatformVersion("10.0.0")
                            .setArchitecture("x86")
                            .setModel("")
                            .setMobile(false)
                            .setBitness(64)
                            .build()
                    )
                }
            } else {
                // The default UA is kept with only the "; wv" token removed. The metadata copies
                // platform, version, architecture, model and bitness from the current values. It
                // replaces the brand list with Chromium and Google Chrome entries and keeps mobile
                // true.
                userAgentString = defaultUa.replace("; wv", "")
                if (chrome != null && WebViewFeature.isFeatureSupported(WebViewFeature.USER_AGENT_METADATA)) {
                    val major = chrome.substringBefore(".")
                    val current = WebSettingsCompat.getUserAgentMetadata(this)
                    WebSettingsCompat.setUserAgentMetadata(
                        this,
                        UserAgentMetadata.Builder()
                            .setBrandVersionList(listOf(
                                UserAgentMetadata.BrandVersion.Builder()
                                    .setBrand("Chromium").setMajorVersion(major).setFullVersion(chrome).build(),
                                UserAgentMetadata.BrandVersion.Builder()
                                    .setBrand("Google Chrome").setMajorVersion(major).setFullVersion(chrome).build(),
                                UserAgentMetadata.BrandVersion.Builder()
                                    .setBrand("Not.A/Brand").setMajorVersion("24").setFullVersion("24.0.0.0").build()
                            ))
                            .setFullVersion(chrome)
                            .setPlatform(current.platform)
                            .setPlatformVersion(current.platformVersion)
                            .setArchitecture(current.architecture)
                            .setModel(current.model)
                            .setMobile(true)
                            .setBitness(current.bitness)
                            .build()
                    )
                }
            }
        }

        // The JsBridge methods become callable from page script as window.AndroidSync.
        webView.addJavascriptInterface(JsBridge(), "AndroidSync")

        webView.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                // Nur DRM (Protected Media ID) auf dem UI-Thread freigeben, Kamera und Mikrofon nicht.
                val drm = request.resources.filter { it == PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID }
                // The decision runs on the UI thread. A request that mixes resources gets only its
                // protected-media part granted, and a request without that resource is denied
                // outright.
                runOnUiThread { if (drm.isEmpty()) request.deny() else request.grant(drm.toTypedArray()) }
            }
        }

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // Cleared on every finished load, including the first one of targetUrl.
                isNavigating = false

                // inject.js is read from assets and evaluated again on each finished page, because
                // a new document does not keep scripts evaluated into the previous one.
                val inject = assets.open("inject.js").bufferedReader().use { it.readText() }
                view.evaluateJavascript(inject, null)

                // The deferred event is queued after the injection script, so the page has had the
                // chance to define __sybeMexApplyRemote first. The pending slot is cleared before
                // the event is applied.
                pendingSyncState?.let { (type, time) ->
                    pendingSyncState = null
                    val timeJs = time?.toString() ?: "null"
                    view.evaluateJavascript(
                        "window.__sybeMexApplyRemote && " +
                        "window.__sybeMexApplyRemote(${JSONObject.quote(type)}, $timeJs);",
                        null
                    )
                }
            }
        }

        // The first load does not set isNavigating. Remote state that arrives before this page
        // finishes is evaluated at once and does nothing while the function is still undefined.
        webView.loadUrl(targetUrl)
    }

    private fun isWebUrl(url: String): Boolean =
        URLUtil.isHttpsUrl(url) || URLUtil.isHttpUrl(url)

    override fun onDestroy() {
        // Stops network events from triggering reconnects once the activity is gone, then
        // disconnects the client.
        networkCallback?.let {
            getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(it)
        }
        syncClient.disconnect()
        super.onDestroy()
    }

    inner class JsBridge {
        /**
         * These methods are invoked on a WebView background thread, not the UI thread, and they
         * pass the page-reported time to SyncClient unchanged.
         */
        @JavascriptInterface
        fun onLocalPlay(time: Double) = syncClient.sendEvent("play", time)

        @JavascriptInterface
        fun onLocalPause(time: Double) = syncClient.sendEvent("pause", time)

        @JavascriptInterface
        fun onLocalSeek(time: Double) = syncClient.sendEvent("seek", time)

        @JavascriptInterface
        fun onLocalNavigate(url: String) {
            // Suppresses only the first report of the URL applied from the room. Any other URL
            // clears the marker, so a later visit to that same URL is sent normally.
            if (url == lastAppliedRemoteUrl) return
            lastAppliedRemoteUrl = null
            syncClient.sendNavigate(url)
        }
    }
}
