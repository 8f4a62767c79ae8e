/*
 * Checks what travels through a SyncServerStub on DEFAULT_SYNC_PORT: bridge events, navigation,
 * reconnect timing and cleanup on destroy. Real sockets run beside the Robolectric main looper, so
 * every wait pumps the looper and polls with short sleeps instead of asserting at once. Players
 * are opened through openPlayer, which records them so stopAll can destroy them before the server
 * stops.
 */
package de.sybemex.rtlplus

import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.webkit.WebView
import android.widget.TextView
import java.net.Socket
import java.time.Duration
import org.java_websocket.framing.CloseFrame
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetwork
import stubs.DEFAULT_SYNC_PORT
import stubs.SyncServerStub

/** Players in room ROOM42, started as MainActivity starts them, against the sync server stand-in. */
@RunWith(RobolectricTestRunner::class)
class RoomSyncTest {

    private lateinit var server: SyncServerStub
    private val players = mutableListOf<ActivityController<PlayerActivity>>()
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun startServer() {
        server = SyncServerStub().apply { start() }
        // The WebSocket server binds on its own thread, so the test waits until a plain TCP
        // connect to the port succeeds.
        await { runCatching { Socket("localhost", DEFAULT_SYNC_PORT).close() }.isSuccess }
    }

    @After
    fun stopAll() {
        players.forEach { it.destroy() }
        // stop(1000) waits up to one second for open connections to close.
        server.stop(1000)
    }

    private fun waitFor(millis: Long, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            // idle() runs the main-looper tasks that are already due, before each check of the
            // condition.
            looper.idle()
            if (condition()) return true
            Thread.sleep(10)
        }
        return false
    }

    private fun await(condition: () -> Boolean) = assertTrue(waitFor(10_000, condition))

    private fun openPlayer() = Robolectric.buildActivity(PlayerActivity::class.java, playerIntent()).setup()
        .also { players += it }.get()

    private val PlayerActivity.web get() = shadowOf(findViewById<WebView>(R.id.webView))
    /**
     * Returns the object registered under the JavaScript name AndroidSync, so tests can call it
     * the way page scripts would.
     */
    private val PlayerActivity.bridge get() = web.getJavascriptInterface("AndroidSync") as PlayerActivity.JsBridge
    private fun PlayerActivity.shows(status: Int, vararg args: Any) =
        findViewById<TextView>(R.id.statusText)!!.text.toString() == getString(status, "ROOM42", *args)

    /** [from] navigates until [to] loads [url]: then both have joined the room. */
    private fun linkUp(from: PlayerActivity, to: PlayerActivity, url: String = "https://example.test/start") =
        assertTrue((1..50).any {
            from.bridge.onLocalNavigate(url)
            waitFor(200) { to.web.lastLoadedUrl == url }
        })

    private fun PlayerActivity.applied(type: String, time: Double) = web.lastEvaluatedJavascript ==
        "window.__sybeMexApplyRemote && window.__sybeMexApplyRemote(\"$type\", $time);"

    @Test
    fun playerJoinsItsRoomAndShowsConnected() {
        val player = openPlayer()
        await { player.shows(R.string.status_connected) }
        linkUp(openPlayer(), player)
    }

    @Test
    fun localEventsReachTheOtherMemberButNotTheNavigateJustApplied() {
        val (player, other) = List(2) { openPlayer() }
        linkUp(other, player, "https://example.test/remote")

        player.bridge.onLocalPlay(1.5)
        await { other.applied("play", 1.5) }
        player.bridge.onLocalPause(2.0)
        await { other.applied("pause", 2.0) }
        player.bridge.onLocalSeek(30.25)
        await { other.applied("seek", 30.25) }
        // Zurückgeschickt würde die Seite neu laden und das Play bis onPageFinished zurückhalten.
        player.bridge.onLocalNavigate("https://example.test/remote")
        player.bridge.onLocalPlay(5.0)
        await { other.applied("play", 5.0) }
        // A new URL, unlike the one just received from the room, is forwarded and loaded on the
        // other player.
        player.bridge.onLocalNavigate("https://example.test/mine")
        await { other.web.lastLoadedUrl == "https://example.test/mine" }
    }

    @Test
    fun roomEventsReachThePageOnceItHasLoaded() {
        val (player, other) = List(2) { openPlayer() }
        linkUp(other, player, "https://example.test/episode")

        // A javascript: URL must not be loaded, and the later check on lastLoadedUrl confirms the
        // episode URL is still current.
        other.bridge.onLocalNavigate("javascript:alert(1)")
        other.bridge.onLocalPlay(12.5)
        // Until onPageFinished fires, nothing is evaluated on the page, even though a play has
        // arrived.
        assertFalse(waitFor(500) { player.web.lastEvaluatedJavascript != null })
        // Firing onPageFinished directly releases the held play.
        player.web.webViewClient.onPageFinished(player.findViewById(R.id.webView), "https://example.test/episode")
        await { player.applied("play", 12.5) }
        assertEquals("https://example.test/episode", player.web.lastLoadedUrl)

        other.bridge.onLocalSeek(40.0)
        await { player.applied("seek", 40.0) }
    }

    @Test
    fun reconnectsWithBackoffAndAtOnceOnNetworkThenJoinsAgain() {
        val player = openPlayer()
        await { player.shows(R.string.status_connected) }

        // Wie ein beendeter Server-Prozess: die Verbindung bricht ohne Close-Frame ab.
        server.connections.forEach { it.closeConnection(CloseFrame.ABNORMAL_CLOSE, "gone") }
        // Stopping the listener makes every following reconnect attempt fail.
        server.stop(1000)
        await { player.shows(R.string.status_connecting) }
        // Delays start at 1 s, double each time and cap at 30 s, so attempts 1 to 7 wait 1, 2, 4,
        // 8, 16, 30 and 30 seconds.
        for ((attempt, seconds) in listOf(1 to 1L, 2 to 2L, 3 to 4L, 4 to 8L, 5 to 16L, 6 to 30L, 7 to 30L)) {
            // Before time advances, the next looper task must be due exactly that many seconds
            // ahead.
            await { looper.nextScheduledTaskTime.toMillis() == SystemClock.uptimeMillis() + seconds * 1000 }
            looper.idleFor(Duration.ofSeconds(seconds))
            await { player.shows(R.string.status_reconnecting, attempt) }
        }

        val network = shadowOf(player.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
        // A network that becomes available triggers an attempt at once, without waiting out the 30
        // s delay; with the server still down, this counts as attempt 8.
        network.onAvailable(ShadowNetwork.newInstance(1))
        await { player.shows(R.string.status_reconnecting, 8) }
        // Rebinds the same port, which the stub's isReuseAddr allows right away, and waits until
        // it accepts connections.
        startServer()
        network.onAvailable(ShadowNetwork.newInstance(1))
        await { player.shows(R.string.status_connected) }
        linkUp(openPlayer(), player)
    }

    @Test
    fun leavingThePlayerClosesTheSocketAndStopsRetrying() {
        val (leaving, other) = List(2) { openPlayer() }
        linkUp(leaving, other)

        // The controller is removed from the list first, so stopAll does not destroy it a second
        // time.
        players.removeAt(0).destroy()
        await { server.connections.size == 1 }
        // Only the remaining player's network callback is still registered.
        assertEquals(1, shadowOf(other.getSystemService(ConnectivityManager::class.java)).networkCallbacks.size)
        // One minute of looper time is longer than any backoff delay, yet no new connection may
        // appear.
        looper.idleFor(Duration.ofMinutes(1))
        assertFalse(waitFor(500) { server.connections.size > 1 })
    }
}
