package de.belsara.timeclock

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app under Robolectric as its manifest says (TimeClockApp, then MainActivity) and
 * prints what the first screen shows. Surefire runs it only when named:
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("Screen: " + activity.supportActionBar?.title)
        print(activity.window.decorView)
    }

    private fun print(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) {
            val hint = if (view.text.isEmpty()) view.hint ?: "" else ""
            println("  ${view.javaClass.simpleName} \"${view.text}$hint\"" +
                    if (view.isEnabled) "" else " (disabled)")
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { print(view.getChildAt(it)) }
    }
}
