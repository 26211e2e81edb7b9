/*
 * Tests the selector screen shown after login. It shows the user's name, id, picture and work
 * status, and only the buttons that fit that status. It also counts down to an automatic logout
 * after a minute. A screen that turns off between pause and resume ends the session once, and the
 * minute's timer must not navigate again afterwards. Setting a work status returns to login, and
 * the new status shows at the next login.
 */
package de.belsara.timeclock

import android.os.Looper
import android.os.PowerManager
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

class SelectorTest : AppTest() {

    private fun loginAs(user: String, password: String) {
        login(user, password)
        // The login's snackbar is gone first, so that the next one is shown on its own.
        waitFor { destination() == R.id.selectorFragment && !text(R.id.id).isNullOrEmpty() && snackbar() == null }
    }

    /**
     * Only the buttons visible for the current status are kept, in this fixed order.
     */
    private fun visibleButtons() = listOf(R.id.work_start_btn, R.id.work_end_btn, R.id.break_start_btn,
        R.id.break_end_btn).filter { activity.findViewById<View>(it).visibility == View.VISIBLE }

    @Test
    fun selectorShowsUserAndLogsOutAfterAMinute() {
        loginAs("anna", "geheim")
        assertEquals("Anna Berg", text(R.id.name))
        assertEquals("1001", text(R.id.id))
        // The picture loads in the background, so the test waits for it.
        waitFor { activity.findViewById<ImageView>(R.id.image).drawable != null }
        assertEquals("Abgemeldet", text(R.id.current_status))
        // The logged-out status offers only the start-of-work button.
        assertEquals(listOf(R.id.work_start_btn), visibleButtons())

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The range 50 to 58 leaves room for the time spent in logging in before the countdown was
        // read.
        assertTrue(text(R.id.progress_text)!!.matches(Regex("Automatische Abmeldung in 5[0-8] Sekunden...")))
        // 62 seconds after login the minute has run out and the login screen is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertEquals(R.id.loginFragment, destination())
    }

    @Test
    fun screenOffEndsTheSessionOnce() {
        loginAs("anna", "geheim")
        val power = shadowOf(activity.getSystemService(PowerManager::class.java))
        // The screen is off at pause and on again at resume, and that pair ends the session.
        power.setIsInteractive(false)
        controller.pause()
        power.setIsInteractive(true)
        controller.resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.loginFragment, destination())

        // When the selector's minute runs out, it must not open the login screen once more.
        activity.findViewById<EditText>(R.id.username).setText("ben")
        // Had the timer opened the login screen again, the typed name would be gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals("ben", text(R.id.username))
    }

    @Test
    fun workStatusIsSetAndShownAtNextLogin() {
        loginAs("anna", "geheim")
        activity.findViewById<View>(R.id.work_start_btn).performClick()
        // Starting work shows "Erfolg" and returns to the login screen.
        waitFor { snackbar() == "Erfolg" && destination() == R.id.loginFragment }
        // Turning the device recreates the activity; the login screen and what was typed stay.
        activity.findViewById<EditText>(R.id.username).setText("ben")
        ShadowChoreographer.setPaused(false) // the new window is only drawn while frames run
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        // The recreated activity replaces the field, so later lookups go to the new instance.
        activity = controller.recreate().get()
        ShadowChoreographer.setPaused(true)
        assertEquals("ben", text(R.id.username))

        loginAs("anna", "geheim")
        assertEquals("Arbeit", text(R.id.current_status))
        // While working, only end of work and start of break are offered.
        assertEquals(listOf(R.id.work_end_btn, R.id.break_start_btn), visibleButtons())
        activity.findViewById<View>(R.id.cancel).performClick()
        waitFor { destination() == R.id.loginFragment }

        // A status code the app does not know shows an error naming that code.
        activity.setWorkStatus("XX")
        waitFor { snackbar() == "Unbekannter Status: XX" }
    }
}
