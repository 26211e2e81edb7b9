/*
 * Runs a login screen that takes a username and password, either typed into two fields or read
 * from an NFC auth tag, and passes them to the shared view model's local user lookup. Each edit in
 * either field re-runs validate, which toggles the login button. NFC foreground dispatch is on
 * only between onResume and onPause, so tag intents are expected only while the screen is resumed.
 * The lookup's LiveData result hides the progress bar and reports the outcome through the host
 * activity's snackbar.
 */
package de.belsara.timeclock.fragments

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.google.android.material.button.MaterialButton
import de.belsara.androidlib.ApiResult
import de.belsara.nfclib.NfcIntentReceiver
import de.belsara.nfclib.NfcUtils
import de.belsara.timeclock.MainActivity
import de.belsara.timeclock.MainViewModel
import de.belsara.timeclock.R

class LoginFragment : Fragment(), NfcIntentReceiver {
    companion object {
        private const val TAG = "LoginFragment"
    }

    /**
     * Scoped to the activity, so this fragment shares the same MainViewModel instance with the
     * activity.
     */
    private val mainViewModel: MainViewModel by activityViewModels()

    /**
     * One watcher instance is attached to both fields; only afterTextChanged does anything.
     */
    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(
            s: CharSequence?,
            start: Int,
            count: Int,
            after: Int
        ) {}

        override fun onTextChanged(
            s: CharSequence?,
            start: Int,
            before: Int,
            count: Int
        ) {}

        override fun afterTextChanged(s: Editable?) {
            validate()
        }
    }

    /**
     * Assigned in onViewCreated; reading them earlier throws UninitializedPropertyAccessException.
     */
    lateinit var usernameView: EditText
    lateinit var passwordView: EditText
    lateinit var versionView: TextView
    lateinit var loadingView: ProgressBar
    lateinit var loginButton: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu is never invoked and the config menu entry would
        // not appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return layoutInflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        usernameView = view.findViewById(R.id.username)
        usernameView.addTextChangedListener(textWatcher)

        passwordView = view.findViewById(R.id.password)
        passwordView.addTextChangedListener(textWatcher)

        loginButton = view.findViewById(R.id.login)
        loginButton.setOnClickListener {
            tryGetLocalUser(usernameView.text.toString(), passwordView.text.toString())
        }

        loadingView = view.findViewById(R.id.loading)
        versionView = view.findViewById(R.id.tv_version)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.fragment_login, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Navigation happens as a side effect, but the result still comes from super.
        if (item.itemId == R.id.showBaseConfigFragment)
            findNavController().navigate(R.id.showBaseConfigFragment)
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Activate Foreground Dispatch to get NFC data directly
        NfcUtils.enableNfcForegroundDispatch(requireActivity(), arrayOf(NfcUtils.FILTER_AUTH))
    }

    override fun onPause() {
        super.onPause()
        // Disable Foreground Dispatch
        NfcUtils.disableNfcForegroundDispatch(requireActivity())
    }

    override fun onNfcIntent(intent: Intent) {
        Log.i(TAG, "new AuthTag $intent")
        // A null container, such as an unreadable tag, is ignored; tag credentials skip validate
        // and go straight to the lookup.
        NfcUtils.getAuthContainer(intent)?.let {
            tryGetLocalUser(it.user, it.password)
        }
    }

    private fun validate() =
        run {
            // The isInitialized checks keep this safe if a watcher fires before both fields are
            // bound. Blank means empty or whitespace only: user "abc" with password "   " leaves
            // the button disabled.
            loginButton.isEnabled = this::usernameView.isInitialized &&
                    this::passwordView.isInitialized &&
                    usernameView.text.toString().isNotBlank() &&
                    passwordView.text.toString().isNotBlank()
        }

    private fun tryGetLocalUser(user: String, password: String) {
        // Shown before the request; the first emitted result of any kind hides it again.
        loadingView.visibility = View.VISIBLE

        // Tied to the view lifecycle so the observer stops when the view is destroyed; each login
        // attempt registers a new observer.
        mainViewModel.getLocalUser(user, password).observe(viewLifecycleOwner) { result ->
            loadingView.visibility = View.GONE
            when (result) {
                is ApiResult.Success -> {
                    showSnackbar("Erfolg!")
                }
                is ApiResult.Error -> {
                    when {
                        // The 401 check comes first, so wrong credentials always get the fixed
                        // text even when the server sent its own message; otherwise a non-blank
                        // API message wins over the generic one.
                        result.exception.status == 401 -> {
                            showSnackbar("Name und/oder Passwort falsch!")
                        }
                        result.exception.apiMessage.isNotBlank() -> {
                            showSnackbar(result.exception.apiMessage)
                        }
                        else -> {
                            showSnackbar("Unbekannter Fehler!")
                        }
                    }
                }
                is ApiResult.Loading -> { }
            }
        }
    }

    /**
     * Requires the host to be MainActivity; the cast fails under any other host.
     */
    fun showSnackbar(message: String) {
        (activity as MainActivity).showSnackbar(message)
    }
}
