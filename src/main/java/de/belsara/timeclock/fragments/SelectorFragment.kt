/*
 * Shows the logged-in user from the activity-shared view model and offers status buttons chosen by
 * the user's status code, passing each press to the activity's setWorkStatus. A one-minute
 * countdown drives a progress bar and a text line. When it runs out, or when the fragment pauses
 * while the screen is not interactive, finish clears the logged-in user and navigates to the login
 * fragment. The timer is built in onViewCreated, started in onResume, and cancelled in onPause and
 * onDetach.
 */
package de.belsara.timeclock.fragments

import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.os.PowerManager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController

import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.LinearProgressIndicator

import de.belsara.androidlib.ApiResult
import de.belsara.timeclock.MainActivity
import de.belsara.timeclock.MainViewModel
import de.belsara.timeclock.R
import de.belsara.timeclock.model.LocalUser
import de.belsara.timeclock.views.PersonView

/**
 * Fragment that allows the authenticated user to select their current working status
 *
 */
class SelectorFragment : Fragment(), View.OnClickListener {

    /**
     * Scoped to the activity, so a loggedInUser value set by another fragment or by the activity
     * is seen here, and the null written by finish is seen by them.
     */
    private val viewModel by activityViewModels<MainViewModel>()
    private lateinit var personView: PersonView
    private lateinit var currentStatusView: TextView
    private lateinit var workStartButton: MaterialButton
    private lateinit var workEndButton: MaterialButton
    private lateinit var breakStartButton: MaterialButton
    private lateinit var breakEndButton: MaterialButton
    private lateinit var cancelButton: MaterialButton

    private lateinit var progressIndicator: LinearProgressIndicator
    private lateinit var progressTextView: TextView
    /**
     * Null until onViewCreated builds it, which is why the lifecycle callbacks reach it only
     * through safe calls.
     */
    private var countDownTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this flag onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_selector, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        personView = view.findViewById(R.id.person_view)

        progressIndicator = view.findViewById(R.id.progress)
        progressTextView = view.findViewById(R.id.progress_text)

        currentStatusView = view.findViewById(R.id.current_status)

        workStartButton = view.findViewById(R.id.work_start_btn)
        workStartButton.setOnClickListener(this)
        workEndButton = view.findViewById(R.id.work_end_btn)
        workEndButton.setOnClickListener(this)
        breakEndButton = view.findViewById(R.id.break_end_btn)
        breakEndButton.setOnClickListener(this)
        breakStartButton = view.findViewById(R.id.break_start_btn)
        breakStartButton.setOnClickListener(this)

        cancelButton = view.findViewById(R.id.cancel)
        cancelButton.setOnClickListener(this)

        // Observed with the view's lifecycle, so bind runs again on every change, including the
        // null that finish writes.
        viewModel.loggedInUser.observe(viewLifecycleOwner) { localUser ->
            bind(localUser)
        }

        progressIndicator.isIndeterminate = false
        // The maximum is in milliseconds, matching the values onTick passes; for example 30000 ms
        // left fills half the bar.
        progressIndicator.max = MAX_WAIT

        // Ticks every 1000 ms. It is only created here; onResume starts it.
        countDownTimer = object: CountDownTimer(MAX_WAIT.toLong(), 1000) {
            override fun onTick(millisUntilFinished: Long) {
                progressIndicator.setProgressCompat(millisUntilFinished.toInt(), true)
                // Integer division truncates, so 59400 ms left shows 59 seconds.
                progressTextView.text = "Automatische Abmeldung in ${millisUntilFinished/1000} Sekunden..."
            }

            override fun onFinish() {
                finish()
            }

        }

    }

    override fun onDetach() {
        super.onDetach()
        // Cancelling stops onFinish from calling finish after the fragment has left its activity.
        countDownTimer?.cancel()
    }

    override fun onPause() {
        super.onPause()

        // With the screen on the timer only stops here and onResume starts it again from the full
        // minute; with the screen off it stops as well and the session ends at once.
        countDownTimer?.let {
            val powerManager: PowerManager =
                context?.getSystemService(Context.POWER_SERVICE) as PowerManager
            // On an interactive screen only the timer stops, and onResume restarts it. When the
            // screen is off, the session is ended at once.
            if (powerManager.isInteractive) {
                it.cancel()
            } else {
                it.cancel()
                finish()
            }
        }

    }

    override fun onResume() {
        super.onResume()
        // start always counts from the full MAX_WAIT, so every resume grants a fresh minute.
        countDownTimer?.start()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.fragment_selector, menu)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // After navigating, the superclass result is still returned.
        if (item.itemId == R.id.showHistoryFragment) {
            findNavController().navigate(R.id.showHistoryFragment)
        }
        return super.onOptionsItemSelected(item)
    }

    private fun bind(localUser: LocalUser?) {
        // Null arrives after finish; the views keep their last contents.
        if (localUser == null) return

        personView.setLocalUser(localUser)
        // Each bind call adds another observer to the LiveData returned for this user id. Results
        // other than Success leave the current picture unchanged.
        viewModel.getUserPicture(localUser.id).observe(viewLifecycleOwner) { result ->
            if (result is ApiResult.Success) {
                personView.setPicture(result.data)
            }
        }

        // Any code not listed here changes neither the status text nor the button visibility. For
        // example, "LO" shows only the work start button.
        when (localUser.status) {
            "WP" -> {
                currentStatusView.setText(R.string.status_wp)
                workStartButton.visibility = View.GONE
                workEndButton.visibility = View.GONE
                breakEndButton.visibility = View.VISIBLE
                breakStartButton.visibility = View.GONE
            }
            "WO" -> {
                currentStatusView.setText(R.string.status_wo)
                workStartButton.visibility = View.GONE
                workEndButton.visibility = View.VISIBLE
                breakEndButton.visibility = View.GONE
                breakStartButton.visibility = View.VISIBLE
            }
            "WB" -> {
                currentStatusView.setText(R.string.status_wb)
                workStartButton.visibility = View.VISIBLE
                workEndButton.visibility = View.VISIBLE
                breakEndButton.visibility = View.GONE
                breakStartButton.visibility = View.VISIBLE
            }
            "LO" -> {
                currentStatusView.setText(R.string.status_lo)
                workStartButton.visibility = View.VISIBLE
                workEndButton.visibility = View.GONE
                breakEndButton.visibility = View.GONE
                breakStartButton.visibility = View.GONE
            }
            "LI" -> {
                currentStatusView.setText(R.string.status_li)
                workStartButton.visibility = View.GONE
                workEndButton.visibility = View.VISIBLE
                breakEndButton.visibility = View.GONE
                breakStartButton.visibility = View.VISIBLE
            }
        }
    }

    private fun finish() {
        // This triggers the loggedInUser observer, whose bind call returns early on null.
        viewModel.loggedInUser.value = null
        findNavController().navigate(R.id.loginFragment)
    }

    override fun onClick(view: View) {
        // The cast throws if the fragment is hosted by any activity other than MainActivity.
        val parent = activity as MainActivity
        when (view) {
            // Work start and break end both send "WO"; work end sends "LO" and break start sends
            // "WP".
            workStartButton -> parent.setWorkStatus("WO")
            workEndButton -> parent.setWorkStatus("LO")
            breakStartButton -> parent.setWorkStatus("WP")
            breakEndButton -> parent.setWorkStatus("WO")
            cancelButton -> {
                finish()
            }
        }
    }

    companion object {
        private const val TAG = "SelectorFragment"

        /**
         * 1 × 60 × 1000 = 60000 ms, so the countdown lasts one minute.
         */
        private const val MAX_WAIT = 1 * 60 * 1000 // ms
    }

}
