/*
 * Hosts the navigation graph and switches between the login and selector screens in response to
 * the shared MainViewModel. A non-null logged-in user sends the app to the selector, and a
 * successful work status change clears the user and returns to login. NFC intents that reach the
 * running activity are passed to the first child fragment of the nav host when it implements
 * NfcIntentReceiver. Night mode changes go through AppCompatDelegate and recreate the activity.
 */
package de.belsara.timeclock

import android.annotation.SuppressLint
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NfcAdapter
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import com.google.android.material.snackbar.Snackbar
import de.belsara.androidlib.ApiResult
import de.belsara.nfclib.NfcIntentReceiver

class MainActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "MainActivity"
    }

    private var writeTagFilters: Array<IntentFilter>? = null
    private var writeProtect: Boolean = false
    private lateinit var appBarConfiguration: AppBarConfiguration
    private lateinit var navController: NavController

    /**
     * The getter reports the process-wide AppCompatDelegate mode, not the backing field. Assigning
     * a value applies that mode and recreates the activity.
     */
    private var nightMode: Boolean = false
        get() = AppCompatDelegate.getDefaultNightMode() ==
                AppCompatDelegate.MODE_NIGHT_YES
        set(value) {
            field = value

            setNightModeInternal(value)
        }

    private lateinit var layout: CoordinatorLayout

    private lateinit var viewModel: MainViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Obtained from the activity's ViewModelStore, so the same instance and its loggedInUser
        // survive recreate().
        viewModel = ViewModelProvider(this).get(MainViewModel::class.java)

        setContentView(R.layout.activity_main)
        layout = findViewById(R.id.layout)

        // Setup NFC intent filters, so that NFC tags are intercepted as chosen default activity
        writeTagFilters = arrayOf(
                IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),
                IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED),
                IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)
        )

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        navController = findNavController(R.id.nav_host_fragment)

        // The toolbar shows no up arrow on these destinations.
        val topLevelDestinations = setOf(
                R.id.loginFragment,
                R.id.selectorFragment
        )
        // No drawer or other openable layout is attached to the toolbar navigation.
        appBarConfiguration = AppBarConfiguration
                .Builder(topLevelDestinations)
                .setOpenableLayout(null)
                .setFallbackOnNavigateUpListener {
                    // no fallback handling when navigating up fails
                    false
                }
                .build()
        NavigationUI.setupWithNavController(
                toolbar,
                navController,
                appBarConfiguration
        )

        // observer
        viewModel.loggedInUser.observe(this, Observer { user ->
            user ?: return@Observer
            // LiveData re-delivers the last user to each new observer. After a recreate, a
            // logged-in user is sent to the selector again; back on login the user is null.
            Log.i(TAG, "status: " + user.status)

            showSelector()
        })
    }

    @SuppressLint("RestrictedApi")
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        val childFragment: Fragment =
                (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
                        .childFragmentManager.fragments[0]

        // Fragments that do not implement NfcIntentReceiver never see the intent.
        if (childFragment is NfcIntentReceiver) {
            childFragment.onNfcIntent(intent)
        }
    }

    override fun onBackPressed() {
        // On the selector, back closes the activity instead of returning to the login screen
        // beneath it.
        if (navController.currentDestination?.id == R.id.selectorFragment) {
            finish()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Each call adds a new observer bound to this activity. On success it shows a snackbar and
     * logs the user out, on error it shows the backend message, and it ignores the loading state.
     */
    fun setWorkStatus(status: String) {
        viewModel.setWorkStatus(status).observe(this, Observer { result ->
            when (result) {
                is ApiResult.Success -> {
                    showSnackbar("Erfolg")
                    showLogin()
                }
                is ApiResult.Error -> {
                    showSnackbar(result.exception.apiMessage)
                }
                is ApiResult.Loading -> {
                }
            }
        })
    }

    private fun showSelector() {
        navController.navigate(R.id.selectorFragment)
    }

    private fun showLogin() {
        // The user is cleared before navigating so that the loggedInUser observer, which returns
        // early on null, does not send the app back to the selector.
        viewModel.loggedInUser.value = null
        navController.navigate(R.id.loginFragment)
    }

    private fun setNightModeInternal(active: Boolean) {
        if (active) {
            AppCompatDelegate.setDefaultNightMode(
                    AppCompatDelegate.MODE_NIGHT_YES
            )
        } else {
            AppCompatDelegate.setDefaultNightMode(
                    AppCompatDelegate.MODE_NIGHT_NO
            )
        }

        // recreate makes the new mode take effect. Because the nightMode setter calls this method,
        // every assignment restarts the activity.
        recreate()
    }

    /**
     * Requires onCreate to have run, since layout is lateinit and set there.
     */
    fun showSnackbar(message: String) {
        Snackbar.make(
                layout,
                message,
                Snackbar.LENGTH_LONG
        ).show()
    }

}
