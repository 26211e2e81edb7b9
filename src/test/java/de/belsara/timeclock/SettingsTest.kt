/*
 * Tests the settings screen opened from the toolbar. Edited settings reach the next request, the
 * reset restores the defaults in both the screen and the stored preferences, and a scanned QR code
 * fills the server fields. openSettings finds the screen as the first child of the first
 * fragment's child fragment manager.
 */
package de.belsara.timeclock

import android.app.Activity
import android.content.Intent
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import de.belsara.timeclock.fragments.BaseConfigFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsTest : AppTest() {

    private fun openSettings(): BaseConfigFragment {
        clickMenuItem(R.id.showBaseConfigFragment)
        // The settings screen sits inside the navigation host, so it is looked up through the
        // host's child fragments.
        val shown = { activity.supportFragmentManager.fragments[0].childFragmentManager.fragments.firstOrNull() }
        waitFor { shown() is BaseConfigFragment }
        return shown() as BaseConfigFragment
    }

    private fun BaseConfigFragment.text(key: String) = findPreference<EditTextPreference>(key)!!.text

    @Test
    fun changedSettingsAreUsedByTheNextRequest() {
        // Setting the text through the preference also stores it, so the login request uses path
        // "anders".
        openSettings().findPreference<EditTextPreference>("config_server_local_base_path")!!.text = "anders"
        activity.onBackPressed()
        waitFor { text(R.id.username) != null }
        login("anna", "geheim")
        waitFor { snackbar() == "Nicht gefunden" }
    }

    @Test
    fun resetShowsTheDefaults() {
        val settings = openSettings()
        // Reset updates the fields on screen and the stored preferences alike.
        settings.findPreference<Preference>("reset_server_settings")!!.performClick()
        assertEquals(listOf("192.168.0.1", "8080", "cargo"), listOf("config_server_local_host",
            "config_server_local_port", "config_server_local_base_path").map { settings.text(it) })
        assertEquals("192.168.0.1", PreferenceManager.getDefaultSharedPreferences(activity)
            .getString("config_server_local_host", null))
    }

    @Test
    fun scannedSettingsAreStoredAndUnreadableOnesIgnored() {
        val settings = openSettings()
        settings.findPreference<Preference>("scan_server_settings")!!.performClick()
        // The scan is started for a result, and that result is fed back below through
        // receiveResult.
        val scan = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(QRScannerActivity::class.java.name, scan.component!!.className)

        val config = """{"localHost":"127.0.0.2","localPath":"zeit","localPort":9090,"remoteHost":"zentrale.example"}"""
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("contents", config))
        // Text that is not JSON is ignored, so the values from the first scan remain.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("contents", "kein JSON"))
        // Fields missing from the JSON take defaults: the remote port shows 443 and the secure
        // switch stays off.
        assertEquals(listOf("127.0.0.2", "9090", "zeit", "zentrale.example", "443"),
            listOf("config_server_local_host", "config_server_local_port", "config_server_local_base_path",
                "config_server_host", "config_server_port").map { settings.text(it) })
        assertFalse(settings.findPreference<SwitchPreferenceCompat>("config_server_local_secure")!!.isChecked)
    }
}
