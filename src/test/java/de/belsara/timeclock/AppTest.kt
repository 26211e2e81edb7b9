package de.belsara.timeclock

import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import de.belsara.timeclock.stub.TimeClockServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNfcAdapter
import java.time.Duration

/** Starts the stand-in server and points the app's server settings at it on 127.0.0.1. */
fun startStubServer(context: Context): TimeClockServer =
    TimeClockServer().start().also {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("config_server_local_host", "127.0.0.1")
            .putString("config_server_local_port", "${it.port}")
            .commit()
    }

/** Idles the main looper, a frame at a time, until condition holds while background work runs. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        Thread.sleep(10)
    }
}

/** Makes the device one with NFC, which Robolectric's NfcAdapter shadow needs. */
fun enableNfc(context: Context) {
    ShadowNfcAdapter.setNfcHardwareExists(true)
    shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
}

/** Runs the app from MainActivity against the stand-in server, as its user does. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: TimeClockServer
    lateinit var controller: ActivityController<MainActivity>
    lateinit var activity: MainActivity

    @Before
    fun startApp() {
        // Frames run only when the clock is advanced, so running animations don't move it on.
        ShadowChoreographer.setPaused(true)
        server = startStubServer(RuntimeEnvironment.getApplication())
        // The view model factory and the snackbar queue keep an earlier test's objects in statics.
        listOf(ViewModelProvider.AndroidViewModelFactory::class.java to "sInstance",
            Class.forName("com.google.android.material.snackbar.SnackbarManager") to "snackbarManager")
            .forEach { (type, field) -> type.getDeclaredField(field).apply { isAccessible = true }.set(null, null) }
        enableNfc(RuntimeEnvironment.getApplication())
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
    }

    @After
    fun stopServer() = server.stop()

    fun snackbar(): String? = activity.findViewById<TextView>(
        com.google.android.material.R.id.snackbar_text)?.text?.toString()

    fun destination() = activity.findViewById<android.view.View>(R.id.nav_host_fragment)
        .let { androidx.navigation.Navigation.findNavController(it).currentDestination?.id }

    fun login(user: String, password: String) {
        activity.findViewById<EditText>(R.id.username).setText(user)
        activity.findViewById<EditText>(R.id.password).setText(password)
        activity.findViewById<android.view.View>(R.id.login).performClick()
    }

    fun text(id: Int): String? = activity.findViewById<TextView>(id)?.text?.toString()

    /** Picks an item of the toolbar's menu, once the visible screen has added it. */
    fun clickMenuItem(id: Int) {
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        waitFor { menu.findItem(id) != null }
        menu.performIdentifierAction(id, 0)
    }
}
