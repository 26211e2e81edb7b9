/*
 * Tests the history screen reached from the selector. openHistory logs in and opens the history;
 * the current month has no entries, so the empty view is shown. The first test picks a month with
 * four entries and checks each row's date, times, type, colour and duration, plus the sums. The
 * second test holds LiveData's main-thread posts, lets requests for two months finish, and hands
 * the results over newest first. The screen must still end up showing the month picked last.
 */
package de.belsara.timeclock

import android.os.Looper
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Calendar

class HistoryTest : AppTest() {

    /**
     * The view holder is null until the list has laid out that position, which is why the tests
     * wait on it.
     */
    private fun row(position: Int, id: Int) = activity.findViewById<RecyclerView>(R.id.list_view)
        .findViewHolderForAdapterPosition(position)?.itemView?.findViewById<TextView>(id)

    /** Opens the history from the selector; the current month has no entries. */
    private fun openHistory() {
        login("anna", "geheim")
        waitFor { destination() == R.id.selectorFragment }
        clickMenuItem(R.id.showHistoryFragment)
        waitFor { activity.findViewById<View>(R.id.no_result_view)?.visibility == View.VISIBLE }
    }

    @Test
    fun historyShowsTheChosenMonth() {
        openHistory()

        val year = activity.findViewById<Spinner>(R.id.year_spinner)
        val month = activity.findViewById<Spinner>(R.id.month_spinner)
        val now = Calendar.getInstance()
        // The year spinner starts on the current year. The month spinner's position is 0-based,
        // like Calendar.MONTH.
        assertEquals(now.get(Calendar.YEAR).toString(), year.selectedItem)
        assertEquals(now.get(Calendar.MONTH), month.selectedItemPosition)

        // Year position 6 is the year whose rows are dated 2026 below.
        year.setSelection(6)
        month.setSelection(Calendar.NOVEMBER)
        // Waiting for both the sum and the fourth row ensures the list has been bound before any
        // row is read.
        waitFor { text(R.id.work_sum) == "Arbeitszeit: 10:30" && row(3, R.id.duration_view) != null }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.no_result_view).visibility)
        assertEquals(4, activity.findViewById<RecyclerView>(R.id.list_view).adapter!!.itemCount)
        assertEquals(listOf("02.11.2026", "07:30", "12:00", "Arbeit", "4:30"),
            listOf(R.id.date_view, R.id.start_view, R.id.end_view, R.id.type_view, R.id.duration_view)
                .map { row(0, it)!!.text.toString() })
        // Work entries are shown in red.
        assertEquals(ContextCompat.getColor(activity, R.color.red), row(0, R.id.type_view)!!.currentTextColor)
        assertEquals("Bereitschaft", row(1, R.id.type_view)!!.text)
        assertEquals("0:45", row(1, R.id.duration_view)!!.text)
        assertEquals("2:30", row(3, R.id.duration_view)!!.text)
        // The bottom sums show time on call plus actual and target hours.
        assertEquals(listOf("Bereitschaft: 0:45", "Ist: 10 h", "Soll: 160 h"),
            listOf(R.id.ready_sum, R.id.ist_sum, R.id.soll_sum).map { text(it) })
    }

    @Test
    fun lateResultsOfAnEarlierMonthAreNotShown() {
        openHistory()

        // Results are held back and then handed over newest first, as a slow earlier request does.
        val results = mutableListOf<Runnable>()
        // Disk work runs inline and every post to the main thread is queued. isMainThread must
        // still answer correctly so LiveData can check its thread.
        ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
            override fun executeOnDiskIO(runnable: Runnable) = runnable.run()
            override fun postToMainThread(runnable: Runnable) = synchronized(results) { results += runnable }
            override fun isMainThread() = Looper.myLooper() == Looper.getMainLooper()
        })
        try {
            activity.findViewById<Spinner>(R.id.year_spinner).setSelection(6)
            val month = activity.findViewById<Spinner>(R.id.month_spinner)
            month.setSelection(Calendar.NOVEMBER)
            // Each month change produces two posts, so four queued posts mean both requests have
            // answered.
            waitFor { results.size >= 2 }
            month.setSelection(Calendar.OCTOBER)
            waitFor { results.size >= 4 }
            // The pause gives any late post time to join the queue before the queue is run.
            Thread.sleep(300)
            // Running the queue reversed delivers October's results before November's.
            synchronized(results) { results.reversed() }.forEach { it.run() }
        } finally {
            // Without resetting the delegate, later tests would keep queueing posts that never
            // run.
            ArchTaskExecutor.getInstance().setDelegate(null)
        }
        // Only October's single entry may be shown, even though November's results arrived last.
        assertEquals("Arbeitszeit: 8:00", text(R.id.work_sum))
        assertEquals(1, activity.findViewById<RecyclerView>(R.id.list_view).adapter!!.itemCount)
    }
}
