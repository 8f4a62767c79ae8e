/*
 * Start screen where the user either creates a room with a random six-character code or joins one
 * by typing its code. Both paths launch PlayerActivity with four extras: the server URL, the room
 * code, the chosen service's start page and a desktop user-agent flag. The page and the flag are
 * read from the radio group when openPlayer runs, so whatever is selected at click time decides
 * them.
 */
package de.sybemex.rtlplus

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    private lateinit var serviceGroup: RadioGroup
    /**
     * The 32 symbols leave out I, O, 0 and 1, so every generated code uses only these uppercase
     * letters and digits.
     */
    private val roomCodeAlphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        serviceGroup = findViewById(R.id.serviceGroup)
        val roomIdInput = findViewById<EditText>(R.id.roomIdInput)
        val createButton = findViewById<Button>(R.id.createRoomButton)
        val joinButton = findViewById<Button>(R.id.joinRoomButton)

        createButton.setOnClickListener {
            openPlayer(generateRoomCode())
        }

        joinButton.setOnClickListener {
            // Typed codes are trimmed and uppercased, so " ab23cd " joins room AB23CD and matches
            // the uppercase generated codes. Beyond being non-empty, the input is not checked.
            val roomId = roomIdInput.text.toString().trim().uppercase()
            if (roomId.isEmpty()) {
                Toast.makeText(this, R.string.error_enter_room_id, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            openPlayer(roomId)
        }
    }

    /**
     * Each of the six characters is drawn independently from the 32 symbols, giving 32^6 =
     * 1,073,741,824 possible codes. No check is made against rooms that already exist.
     */
    private fun generateRoomCode(): String =
        (1..6).map { roomCodeAlphabet.random() }.joinToString("")

    /**
     * Zielseite, die über die RadioGroup ausgewählt wird.
     */
    private fun selectedTargetUrl(): String = when (serviceGroup.checkedRadioButtonId) {
        // Any other checked id falls through to the default page, including -1 when no button is
        // checked.
        R.id.serviceNetflix -> getString(R.string.netflix_target_url)
        R.id.serviceDisneyPlus -> getString(R.string.disneyplus_target_url)
        else -> getString(R.string.default_target_url)
    }

    /**
     * Alle Dienste außer RTL+ bekommen einen Desktop-User-Agent,
     * statt nur "; wv" aus dem Standard-User-Agent zu entfernen.
     */
    private fun needsDesktopUa(): Boolean = serviceGroup.checkedRadioButtonId != R.id.serviceRtlPlus

    private fun openPlayer(roomId: String) {
        val intent = Intent(this, PlayerActivity::class.java).apply {
            putExtra(PlayerActivity.EXTRA_SERVER_URL, getString(R.string.default_server_url))
            putExtra(PlayerActivity.EXTRA_ROOM_ID, roomId)
            putExtra(PlayerActivity.EXTRA_TARGET_URL, selectedTargetUrl())
            putExtra(PlayerActivity.EXTRA_DESKTOP_UA, needsDesktopUa())
        }
        startActivity(intent)
    }
}
