/*
 * Tests rules around Api that need no screen. The URL is built from the server preferences, and
 * Basic credentials are added only when a request has no Authorization header of its own.
 * DateTimeUtils gives month bounds down to the millisecond.
 */
package de.belsara.timeclock

import androidx.preference.PreferenceManager
import de.belsara.androidlib.BackendException
import de.belsara.timeclock.model.LocalUser
import de.belsara.timeclock.util.DateTimeUtils
import okhttp3.Credentials
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ApiRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    @Test
    fun urlIsBuiltFromTheSettings() {
        assertEquals("http://192.168.0.1:8080/cargo/rest", Api.getApiUrl(app))
        // This shows how each stored value is cleaned before use. The host is trimmed. Port "x" is
        // not a number and is left out. Leading and trailing slashes of "/a/b/" are dropped and
        // the inner one is encoded as %2F. The secure flag switches the scheme to https.
        prefs.edit().putString("config_server_local_host", " 127.0.0.1 ")
            .putString("config_server_local_port", "x").putString("config_server_local_base_path", "/a/b/")
            .putBoolean("config_server_local_secure", true).commit()
        assertEquals("https://127.0.0.1/a%2Fb/rest", Api.getApiUrl(app))
    }

    @Test
    fun credentialsAreSentUnlessTheRequestHasItsOwn() {
        val server = startStubServer(app)
        try {
            val api = Api(app)
            // With no user name set, the test server answers 401, and the status is carried in
            // BackendException.
            assertEquals(401, assertThrows(BackendException::class.java) { api.getLocalUser() }.status)
            api.userName = "anna"
            api.password = "geheim"
            assertEquals("1001", api.getLocalUser().id)
            // This request brings its own Authorization header. The answer is the other account's
            // id, 1002, so the stored credentials did not replace it.
            val own = Request.Builder().url(Api.getApiUrl(app) + "/Self")
                .header(Api.HEADER_AUTHORIZATION, Credentials.basic("ben", "passwort")).build()
            assertEquals("1002", (api.executeAndParseResponse(own,
                api.mapper.constructType(LocalUser::class.java)) as LocalUser).id)
        } finally {
            server.stop()
        }
    }

    @Test
    fun monthBoundsCoverTheWholeMonth() {
        // Locale.US keeps the digits in the formatted output independent of the default locale.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
        assertEquals("2024-02-01 00:00:00.000", format.format(DateTimeUtils.startOfMonth(2, 2024).time))
        // 2024 is a leap year, so the month ends on the 29th at the last millisecond.
        assertEquals("2024-02-29 23:59:59.999", format.format(DateTimeUtils.endOfMonth(2, 2024).time))
        // December's end stays in the same year rather than rolling over into January.
        assertEquals("2026-12-31 23:59:59.999", format.format(DateTimeUtils.endOfMonth(12, 2026).time))
    }
}
