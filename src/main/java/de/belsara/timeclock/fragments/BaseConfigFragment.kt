/*
 * Shows a server-settings preference screen whose values can be wiped or filled in from a scanned
 * QR code. Creating the preferences inflates the XML and binds the two click listeners. The scan
 * item starts QRScannerActivity with request code 12, and onActivityResult parses the returned
 * text as JSON into AppConfig. It then writes the local and remote host, path, port and secure
 * values into shared preferences. After a reset or an import, updateSummary rebuilds the screen
 * and binds the listeners again.
 */
package de.belsara.timeclock.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.fasterxml.jackson.databind.ObjectMapper
import de.belsara.timeclock.QRScannerActivity
import de.belsara.timeclock.R
import de.belsara.timeclock.model.AppConfig

class BaseConfigFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.prefs_base_config, rootKey)
        // Binding must come after inflation, since findPreference only finds items already on the
        // screen.
        bindClickListeners()
    }

    private fun scanForSettings() {
        activity?.let {
            val intent = Intent(it, QRScannerActivity::class.java)
            // Request code 12 must match the check in onActivityResult, or the scan result falls
            // through to super.
            startActivityForResult(intent, 12)
        }
    }

    private fun resetSettings() {
        val editor = preferenceManager.sharedPreferences.edit()
        // clear removes every key in this preference file, not just the server keys.
        editor.clear()
        editor.commit()
        updateSummary()
        editor.apply()
    }

    private fun bindClickListeners() {
        // If a key is missing from the XML, the safe call skips binding without error; returning
        // true marks the click as handled.
        findPreference<Preference>("reset_server_settings")?.let {
            it.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                resetSettings()
                true
            }
        }
        findPreference<Preference>("scan_server_settings")?.let {
            it.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                scanForSettings()
                true
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 12 is the request code used when starting the QR scanner
        if (requestCode == 12) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    val contents = data.getStringExtra("contents")
                    data.getStringExtra("format")
                    try {
                        val mapper = ObjectMapper()
                        // Malformed JSON throws here and is caught below, so no preference is
                        // written.
                        val config = mapper.readValue(contents, AppConfig::class.java)

                        config?.let {
                            val editor = preferenceManager.sharedPreferences.edit()
                            editor.putString("config_server_local_host", it.localHost)
                            editor.putString("config_server_local_base_path", it.localPath)
                            // Ports are stored as text, so a port of 8080 becomes the string
                            // "8080".
                            editor.putString("config_server_local_port", "${it.localPort}")
                            // Comparing with true turns a null flag into false.
                            editor.putBoolean("config_server_local_secure", it.localSecure == true)

                            editor.putString("config_server_host", it.remoteHost)
                            editor.putString("config_server_base_path", it.remotePath)
                            editor.putString("config_server_port", "${it.remotePort}")
                            editor.putBoolean("config_server_secure", it.remoteSecure == true)

                            editor.commit()
                            updateSummary()
                            editor.apply()
                        }
                    } catch (e: Exception) {
                        // Failures are only logged; the screen keeps its old values.
                        Log.e(TAG, "Exception ${e}")
                    }
                }
            }
            // Returning here means super only sees request codes other than 12.
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun updateSummary() {
        // Rebuild the screen so its widgets show the values just written. removeAll drops the old
        // Preference objects and their click listeners, so bindClickListeners must run again
        // afterwards.
        preferenceScreen.removeAll()
        addPreferencesFromResource(R.xml.prefs_base_config)
        bindClickListeners()
    }

    companion object {
        private const val TAG = "BaseConfigFragment"
    }
}
