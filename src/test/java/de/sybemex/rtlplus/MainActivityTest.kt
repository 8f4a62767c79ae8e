/*
 * Drives MainActivity under Robolectric and checks the PlayerActivity intent that each button
 * produces: create on default settings, join with code normalisation, join with a blank code, and
 * the target URL and desktop user-agent flag for each service. Each test reads the started intent
 * from the activity shadow and never launches the player.
 */
package de.sybemex.rtlplus

import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * A getter, not a stored value, so each access reads the application of the test that is
     * running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun createRoomOpensPlayerWithNewCodeForRtlPlusByDefault() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<Button>(R.id.createRoomButton).performClick()

        val intent = shadowOf(main).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, intent.component?.className)
        assertTrue(intent.getStringExtra(PlayerActivity.EXTRA_ROOM_ID)!!.matches(Regex("[A-HJ-NP-Z2-9]{6}")))
        assertEquals(app.getString(R.string.default_server_url), intent.getStringExtra(PlayerActivity.EXTRA_SERVER_URL))
        assertEquals(app.getString(R.string.default_target_url), intent.getStringExtra(PlayerActivity.EXTRA_TARGET_URL))
        // With true as the default, a missing extra fails this assertion, so the extra must be
        // present and set to false.
        assertFalse(intent.getBooleanExtra(PlayerActivity.EXTRA_DESKTOP_UA, true))
    }

    @Test
    fun joinRoomOpensPlayerWithTrimmedUpperCaseCode() {
        // The input "  ab12cd " must come out as "AB12CD", so the join path both trims and
        // upper-cases the code.
        assertEquals("AB12CD", playerIntent(roomCode = "  ab12cd ")!!.getStringExtra(PlayerActivity.EXTRA_ROOM_ID))
    }

    @Test
    fun joinWithoutCodeShowsErrorAndOpensNothing() {
        // A blank code starts no activity, so playerIntent returns null.
        assertNull(playerIntent(roomCode = "   "))
        assertEquals(app.getString(R.string.error_enter_room_id), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun netflixAndDisneyPlusGetTheirUrlAndDesktopUserAgent() {
        for ((service, url) in listOf(R.id.serviceNetflix to R.string.netflix_target_url,
                R.id.serviceDisneyPlus to R.string.disneyplus_target_url)) {
            val intent = playerIntent(service)!!
            assertEquals(app.getString(url), intent.getStringExtra(PlayerActivity.EXTRA_TARGET_URL))
            // The default here is false, the reverse of the RTL+ test, so only an explicit true
            // passes.
            assertTrue(intent.getBooleanExtra(PlayerActivity.EXTRA_DESKTOP_UA, false))
        }
    }
}
