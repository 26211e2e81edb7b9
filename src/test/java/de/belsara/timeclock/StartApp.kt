package de.belsara.timeclock

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the stand-in server, points the app's server settings at it, starts the app under
 * Robolectric as its manifest says (TimeClockApp, then MainActivity) and prints what the first
 * screen shows. Surefire runs it only when named:
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val server = startStubServer(RuntimeEnvironment.getApplication())
        println("Server: " + Api.getApiUrl(RuntimeEnvironment.getApplication()))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("Screen: " + activity.supportActionBar?.title)
        print(activity.window.decorView)
        server.stop()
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
