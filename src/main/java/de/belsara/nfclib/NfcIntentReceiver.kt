package de.belsara.nfclib

import android.content.Intent

/**
 * Implemented by screens that take the NFC intents their activity receives.
 */
interface NfcIntentReceiver {
    fun onNfcIntent(intent: Intent)
}
