package de.belsara.timeclock

import android.os.Looper
import android.view.View
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class SelectorTest : AppTest() {

    private fun loginAs(user: String, password: String) {
        login(user, password)
        waitFor { destination() == R.id.selectorFragment && !text(R.id.id).isNullOrEmpty() }
    }

    private fun visibleButtons() = listOf(R.id.work_start_btn, R.id.work_end_btn, R.id.break_start_btn,
        R.id.break_end_btn).filter { activity.findViewById<View>(it).visibility == View.VISIBLE }

    @Test
    fun selectorShowsUserAndLogsOutAfterAMinute() {
        loginAs("anna", "geheim")
        assertEquals("Anna Berg", text(R.id.name))
        assertEquals("1001", text(R.id.id))
        waitFor { activity.findViewById<ImageView>(R.id.image).drawable != null }
        assertEquals("Abgemeldet", text(R.id.current_status))
        assertEquals(listOf(R.id.work_start_btn), visibleButtons())

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(text(R.id.progress_text)!!.matches(Regex("Automatische Abmeldung in 5[0-8] Sekunden...")))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertEquals(R.id.loginFragment, destination())
    }

    @Test
    fun workStatusIsSetAndShownAtNextLogin() {
        loginAs("anna", "geheim")
        activity.findViewById<View>(R.id.work_start_btn).performClick()
        waitFor { snackbar() == "Erfolg" && destination() == R.id.loginFragment }

        loginAs("anna", "geheim")
        assertEquals("Arbeit", text(R.id.current_status))
        assertEquals(listOf(R.id.work_end_btn, R.id.break_start_btn), visibleButtons())
        activity.findViewById<View>(R.id.cancel).performClick()
        waitFor { destination() == R.id.loginFragment }

        activity.setWorkStatus("XX")
        waitFor { snackbar() == "Unbekannter Status: XX" }
    }
}
