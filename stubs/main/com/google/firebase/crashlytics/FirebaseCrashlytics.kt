package com.google.firebase.crashlytics

/**
 * Stand-in for Firebase Crashlytics, which no registry here serves: it sends no reports and only
 * keeps whether crash collection is switched on.
 */
class FirebaseCrashlytics private constructor() {

    var collectionEnabled = false
        private set

    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
