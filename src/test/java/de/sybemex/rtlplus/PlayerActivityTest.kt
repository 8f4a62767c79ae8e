/*
 * Starts PlayerActivity with the intent MainActivity would build and inspects the WebView it sets
 * up: the loaded URL, the user-agent string derived from a fixed Chrome 131 default, the
 * connecting status line and which permission resources the chrome client grants. open stores the
 * controller, so leave can destroy the activity and reset the static default user agent after each
 * test.
 */
package de.sybemex.rtlplus

import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.WebView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebSettings

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {

    /**
     * Set by open. leave runs after every test, so a test that never calls open makes the lateinit
     * access throw.
     */
    private lateinit var controller: ActivityController<PlayerActivity>

    /** The player as MainActivity starts it, on a host whose WebView is Chrome 131. */
    private fun open(service: Int): WebView {
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 15; Pixel 8; wv) " +
            "AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/131.0.6778.135 Mobile Safari/537.36")
        // Only create() runs, so the assertions see the state that onCreate leaves behind.
        controller = Robolectric.buildActivity(PlayerActivity::class.java, playerIntent(service)).create()
        return controller.get().findViewById(R.id.webView)
    }

    @After
    fun leave() {
        controller.destroy()
        // The default user agent is static shadow state, so without this reset the next test would
        // inherit this one's value.
        ShadowWebSettings.reset()
    }

    @Test
    fun netflixLoadsWithDesktopChromeUserAgentShowsConnectingAndGrantsOnlyDrm() {
        val webView = open(R.id.serviceNetflix)
        val player = controller.get()

        assertEquals(player.getString(R.string.netflix_target_url), shadowOf(webView).lastLoadedUrl)
        // The expected agent keeps the Chrome version from the default set in open. It replaces
        // the Android platform with a Windows one and drops Version/4.0 and Mobile.
        assertEquals("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) " +
            "Chrome/131.0.6778.135 Safari/537.36", webView.settings.userAgentString)
        assertEquals(player.getString(R.string.status_connecting, "ROOM42"),
            player.findViewById<TextView>(R.id.statusText)!!.text.toString())

        var granted: Array<String>? = null
        shadowOf(webView).webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse("https://www.netflix.com/")
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_PROTECTED_MEDIA_ID)
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() {}
        })
        // The request asks for video capture and protected media, and grant must receive
        // RESOURCE_PROTECTED_MEDIA_ID alone.
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID), granted)
    }

    @Test
    fun rtlPlusLoadsWithWebViewUserAgentLessWvToken() {
        val webView = open(R.id.serviceRtlPlus)

        assertEquals(controller.get().getString(R.string.default_target_url), shadowOf(webView).lastLoadedUrl)
        // This is the default agent with the "; wv" token removed, so "Pixel 8; wv)" becomes
        // "Pixel 8)" and everything else stays the same.
        assertEquals("Mozilla/5.0 (Linux; Android 15; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) " +
            "Version/4.0 Chrome/131.0.6778.135 Mobile Safari/537.36", webView.settings.userAgentString)
    }
}
