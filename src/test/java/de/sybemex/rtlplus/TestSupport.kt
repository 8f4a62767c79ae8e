/*
 * Builds the player intent the way a user would: pick a service, type a code and press join on a
 * fresh MainActivity. The tests therefore exercise MainActivity's own intent building.
 */
package de.sybemex.rtlplus

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The intent that MainActivity starts when a person picks [service] and joins [roomCode]. */
fun playerIntent(service: Int = R.id.serviceRtlPlus, roomCode: String = "ROOM42"): Intent? {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    main.findViewById<RadioButton>(service).performClick()
    main.findViewById<EditText>(R.id.roomIdInput).setText(roomCode)
    main.findViewById<Button>(R.id.joinRoomButton).performClick()
    // nextStartedActivity is null when join starts nothing, for example when the code is blank.
    return shadowOf(main).nextStartedActivity
}
