/*
 * Shows one month of driver break entries in a list, together with that month's work, ready, ist
 * and soll totals, for the month and year picked in two spinners. Once the logged-in user first
 * arrives, and again on every spinner selection, loadWorkTimes asks the shared MainViewModel for
 * the entries and for the monthly calculation. Both results are observed against the view
 * lifecycle, and replies for a month no longer selected are dropped. Entries are copied into
 * historyList, which HistoryAdapter reads directly, and each row is drawn by ViewHolder with the
 * helpers in the companion object.
 */
package de.belsara.timeclock.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.belsara.androidlib.ApiResult
import de.belsara.timeclock.MainViewModel
import de.belsara.timeclock.R
import de.belsara.timeclock.model.DriverBreak
import de.belsara.timeclock.model.LocalUser
import de.belsara.timeclock.model.WorkCalculationForMonth
import de.belsara.timeclock.util.DateTimeUtils
import java.text.DateFormatSymbols
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class HistoryFragment : Fragment() {

    private val viewModel: MainViewModel by activityViewModels()

    private lateinit var listView: RecyclerView
    /**
     * Backing store that HistoryAdapter reads by position; it is only ever replaced as a whole
     * (clear, then addAll) and followed by notifyDataSetChanged, so the adapter never sees a
     * partial update.
     */
    private val historyList = ArrayList<DriverBreak>()
    private val historyAdapter = HistoryAdapter()

    private lateinit var monthSpinner: Spinner
    /**
     * Month names in the default locale, so a spinner position equals the zero-based
     * Calendar.MONTH value and can be stored straight into selectedMonth.
     */
    private val months = (0..11).map { DateFormatSymbols().months[it] }

    private lateinit var yearSpinner: Spinner
    /**
     * Spinner entries as strings; a selected position is turned back into a year by parsing
     * years[position].
     */
    private val years = (2020..2030).map { it.toString() }

    private lateinit var noResultView: TextView

    private lateinit var istView: TextView
    private lateinit var readySumView: TextView
    private lateinit var workSumView: TextView
    private lateinit var sollView: TextView

    /**
     * Makes sure only the first emission of loggedInUser starts a load; later emissions just
     * refresh localUser.
     */
    private var firstLoad = true
    private var selectedYear = Calendar.getInstance().get(Calendar.YEAR)
    /**
     * Zero-based like Calendar.MONTH (January is 0), matching the month spinner positions.
     */
    private var selectedMonth = Calendar.getInstance().get(Calendar.MONTH)

    private var localUser: LocalUser? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listView = view.findViewById(R.id.list_view)
        listView.layoutManager = LinearLayoutManager(context)
        listView.adapter = historyAdapter

        yearSpinner = view.findViewById(R.id.year_spinner)
        yearSpinner.adapter = ArrayAdapter(
            requireContext(), android.R.layout.simple_spinner_item, years
        ).also {
            it.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

        // The selection is set before the listener, as for the month spinner: the listener reads
        // monthSpinner, which is not assigned yet.
        yearSpinner.setSelection(years.indexOf(selectedYear.toString()))
        yearSpinner.onItemSelectedListener = selectedListener

        monthSpinner = view.findViewById(R.id.month_spinner)
        monthSpinner.adapter = ArrayAdapter(
            requireContext(), android.R.layout.simple_spinner_item, months
        ).also {
            it.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        monthSpinner.setSelection(selectedMonth)
        monthSpinner.onItemSelectedListener = selectedListener

        noResultView = view.findViewById(R.id.no_result_view)
        istView = view.findViewById(R.id.ist_sum)
        readySumView = view.findViewById(R.id.ready_sum)
        workSumView = view.findViewById(R.id.work_sum)
        sollView = view.findViewById(R.id.soll_sum)

        initData()
    }

    private fun initData() {
        // Observing with viewLifecycleOwner ties this observer to the view, so it is dropped when
        // the view is destroyed and added again on the next onViewCreated.
        viewModel.loggedInUser.observe(viewLifecycleOwner) {
            localUser = it
            if (firstLoad) {
                firstLoad = false
                loadWorkTimes()
            }
        }
    }

    /**
     * One listener serves both spinners and tells them apart by identity; either change stores the
     * new value and reloads the whole month.
     */
    private val selectedListener: AdapterView.OnItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(
            parent: AdapterView<*>?, view: View?, position: Int, id: Long
        ) {
            if (parent == monthSpinner) {
                selectedMonth = position
            } else if (parent == yearSpinner) {
                selectedYear = years[position].toInt()
            }
            loadWorkTimes()
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
        }
    }

    private fun loadWorkTimes() {
        // Nothing loads until a user has been received; a selection made before that is still kept
        // in the fields and used by the first load in initData.
        localUser?.let {
            // selectedMonth is zero-based, so it is passed plus one, e.g. March (position 2) is
            // passed as 3 for the chosen year.
            val fromTime = DateTimeUtils.startOfMonth(selectedMonth + 1, selectedYear)
            val endTime = DateTimeUtils.endOfMonth(selectedMonth + 1, selectedYear)

            // A late result for a month that is no longer selected is dropped.
            val isStale = { fromTime[Calendar.MONTH] != selectedMonth || fromTime[Calendar.YEAR] != selectedYear }

            // Observers added by earlier calls are not removed here, so several may still deliver
            // results; isStale filters them. For example, if March was requested and April is
            // picked before the reply, fromTime holds month 2 while selectedMonth is 3, and the
            // March data is ignored.
            viewModel.getWorkHistory(it.id, fromTime.time, endTime.time).observe(viewLifecycleOwner) { result ->
                if (isStale()) return@observe
                when (result) {
                    is ApiResult.Success -> {
                        Log.i(TAG, "ApiResult.Success ${result.data?.size}")
                        setWorkTimes(result.data!!)
                    }
                    is ApiResult.Error -> {
                        Log.i(TAG, "ApiResult.Error ${result.exception}")
                        // The previous month's entries don't belong to this one.
                        historyList.clear()
                        historyAdapter.notifyDataSetChanged()
                    }
                    is ApiResult.Loading -> {
                    }
                }
            }

            // Year and month are read back from fromTime, so this request and the stale check use
            // the same month; the month is passed one-based.
            viewModel.getWorkCalculationForMonth(it.id, fromTime[Calendar.YEAR], fromTime[Calendar.MONTH] + 1).observe(viewLifecycleOwner) { result ->
                if (isStale()) return@observe
                when (result) {
                    is ApiResult.Success -> {
                        val data = result.data
                        if (data != null) {
                            setWorkCalculationForMonth(data)
                        }
                    }
                    is ApiResult.Error -> {
                    }
                    is ApiResult.Loading -> {
                    }
                }
            }
        }
    }

    private fun setWorkTimes(driverBreaks: List<DriverBreak>) {
        // The empty-state text is shown only for a successful but empty result.
        noResultView.visibility = if (driverBreaks.isEmpty()) View.VISIBLE else View.GONE
        historyList.clear()
        historyList.addAll(driverBreaks)
        historyAdapter.notifyDataSetChanged()
    }

    private fun setWorkCalculationForMonth(calculationForMonthList: List<WorkCalculationForMonth>) {
        // An empty result leaves the totals from the previous month on screen; only the first
        // calculation in the list is used.
        if (calculationForMonthList.isEmpty())
            return
        val calculationForMonth = calculationForMonthList.first()
        // Durations are cut to whole minutes and shown as hours:minutes, e.g. 125 minutes gives
        // "2:05".
        workSumView.text = getString(R.string.work_template, formatDuration(calculationForMonth.workTime.toMinutes().toInt()))
        readySumView.text = getString(R.string.ready_template, formatDuration(calculationForMonth.readyTime.toMinutes().toInt()))
        // ist and soll are shown as whole numbers; toInt drops any fraction rather than rounding.
        istView.text = getString(R.string.ist_template, calculationForMonth.ist.toInt())
        sollView.text = getString(R.string.soll_template, calculationForMonth.soll.toInt())
    }

    /**
     * Declared inner so it can read the fragment's historyList and layoutInflater; getItemCount
     * follows that list, so it must be changed only together with a notify call.
     */
    inner class HistoryAdapter : RecyclerView.Adapter<ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(layoutInflater.inflate(R.layout.list_item_driver_break, parent, false))
        }

        override fun getItemCount(): Int {
            return historyList.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(historyList[position])
        }
    }

    /**
     * Looks up its child views once when created; bind fills them again each time the holder is
     * reused for another row.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val driverView: TextView = itemView.findViewById(R.id.driver_view)
        private val dateView: TextView = itemView.findViewById(R.id.date_view)
        private val startView: TextView = itemView.findViewById(R.id.start_view)
        private val endView: TextView = itemView.findViewById(R.id.end_view)
        private val typeView: TextView = itemView.findViewById(R.id.type_view)
        private val durationView: TextView = itemView.findViewById(R.id.duration_view)

        fun bind(driverBreak: DriverBreak) {
            driverView.text = driverBreak.driver

            dateView.text = formatDate(driverBreak.date)
            startView.text = formatTime(driverBreak.start)
            endView.text = formatTime(driverBreak.end)
            // Type codes "A", "B" and "P" each set both a label and a text colour.
            when (driverBreak.type) {
                "A" -> {
                    typeView.text = getString(R.string.status_wo)
                    typeView.setTextColor(resources.getColor(R.color.red))
                }
                "B" -> {
                    typeView.text = getString(R.string.status_wb)
                    typeView.setTextColor(resources.getColor(R.color.md_deep_purple_200))
                }
                "P" -> {
                    typeView.text = getString(R.string.status_wp)
                    typeView.setTextColor(resources.getColor(R.color.green))
                }
            }

            durationView.text = formatDuration(getDurationInMinutes(driverBreak))
        }
    }

    companion object {
        private const val TAG = "HistoryFragment"

        /**
         * A fixed pattern with Locale.US gives the same digits whatever the device locale is.
         */
        private fun formatDate(date: Date): String = SimpleDateFormat("dd.MM.yyyy", Locale.US).format(date)

        private fun formatTime(time: Double): String {
            val timeSymbols = DecimalFormatSymbols()
            timeSymbols.decimalSeparator = ':'
            // Renders an hours.minutes value as a clock time, e.g. 8.3 becomes "08:30"; the
            // pattern pads hours to two digits and keeps two decimals.
            return DecimalFormat("00.00", timeSymbols).format(time)
        }

        // Times are stored as hours.minutes (e.g. 8.30 = 08:30); a start after the end means the break passes midnight.
        private fun getDurationInMinutes(driverBreak: DriverBreak): Int {
            // Worked case: start 22.45, end 1.15 gives wrap true, start 22*60+45 = 1365, end
            // 1*60+15+1440 = 1515, so the result is 150 minutes.
            val wrapToOtherDay = driverBreak.start > driverBreak.end
            val startHoursOnly = driverBreak.start.toInt()
            // Multiplying the fraction by 100 is not exact in floating point (0.45 may come out as
            // 44.99...), so the minutes are rounded below before use.
            val startMinutes = (driverBreak.start - startHoursOnly) * 100
            val endHoursOnly = driverBreak.end.toInt()
            val endMinutes = (driverBreak.end - endHoursOnly) * 100
            return endHoursOnly * 60 + Math.round(endMinutes).toInt() + (if (wrapToOtherDay) 24 * 60 else 0) - (startHoursOnly * 60 + Math.round(startMinutes).toInt())
        }

        private fun formatDuration(mins: Int): String {
            // Integer division and remainder split minutes, e.g. 150 gives 2 and 30, shown as
            // "2:30"; hours are not padded and may exceed 24.
            val hours = mins / 60
            val minutes = mins % 60
            return "$hours:${String.format("%02d", minutes)}"
        }
    }
}
