/*
 * Tests logging in through the login screen: a correct login reaches the selector with a success
 * message, and failures show the server's error text.
 */
package de.belsara.timeclock

import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Test

class LoginTest : AppTest() {

    @Test
    fun loginWithNameAndPasswordShowsSelector() {
        login("anna", "geheim")
        waitFor { destination() == R.id.selectorFragment && snackbar() == "Erfolg!" }
    }

    @Test
    fun failedLoginsShowTheirMessages() {
        login("anna", "falsch")
        // A wrong password shows the message for bad credentials and does not navigate anywhere.
        waitFor { snackbar() == "Name und/oder Passwort falsch!" }
        // A changed base path makes the next request go to a path the test server does not know.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putString("config_server_local_base_path", "anders").commit()
        login("anna", "geheim")
        waitFor { snackbar() == "Nicht gefunden" }
        assertEquals(R.id.loginFragment, destination())
    }
}
