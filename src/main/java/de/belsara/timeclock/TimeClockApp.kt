/*
 * Application subclass that creates the single Api instance read by MainViewModel and enables
 * Crashlytics collection at startup.
 */
package de.belsara.timeclock

import com.google.firebase.crashlytics.FirebaseCrashlytics

import de.belsara.androidlib.CarryApp

@Suppress("unused")
class TimeClockApp : CarryApp() {
    val api = Api(this)

    override fun onCreate() {
        super.onCreate()

        initCrashlytics()
    }

    private fun initCrashlytics() {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
    }
}
