/*
 * Tests the first screen after start: crash reporting is on, the title and the settings menu item
 * are present, and login is enabled only when both fields are filled.
 */
package de.belsara.timeclock

import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun appStartsToLoginScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertTrue(FirebaseCrashlytics.getInstance().collectionEnabled)
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        assertEquals("Zeiterfassung", activity.supportActionBar!!.title)
        assertNotNull(toolbar.menu.findItem(R.id.showBaseConfigFragment))

        val login = activity.findViewById<android.view.View>(R.id.login)
        assertFalse(login.isEnabled)
        activity.findViewById<EditText>(R.id.username).setText("anna")
        assertFalse(login.isEnabled)
        // A password of only spaces counts as empty, so login stays disabled.
        activity.findViewById<EditText>(R.id.password).setText("  ")
        assertFalse(login.isEnabled)
        activity.findViewById<EditText>(R.id.password).setText("geheim")
        // Only a name plus a non-blank password enables the button.
        assertTrue(login.isEnabled)
    }
}
