/*
 * Tests logging in by NFC. The activity must register foreground dispatch for the app's MIME type.
 * A discovered message that is not an auth tag must change nothing. A written auth tag must log
 * in.
 */
package de.belsara.timeclock

import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import de.belsara.nfclib.NfcUtils
import de.belsara.nfclib.discovered
import de.belsara.nfclib.mockTag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class NfcLoginTest : AppTest() {

    @Test
    fun authTagLogsIn() {
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity))
        assertEquals(activity, adapter.enabledActivity)
        assertEquals(NfcUtils.APPLICATION_MIMETYPE, adapter.filters.single().getDataType(0))

        // This intent carries a text/plain message and no tag. It must bring no snackbar and no
        // navigation.
        controller.newIntent(Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
            arrayOf(NfcUtils.prepareMessageToWrite("text/plain", "anna"))))
        // newIntent pauses and resumes the activity, so the test waits until dispatch is enabled
        // again.
        waitFor { adapter.enabledActivity == activity }
        assertNull(snackbar())
        assertEquals(R.id.loginFragment, destination())

        val tag = mockTag()
        NfcUtils.writeAuthTag("anna", "geheim", "west", tag)
        controller.newIntent(discovered(tag))
        waitFor { destination() == R.id.selectorFragment && snackbar() == "Erfolg!" }
        // The adapter has recorded a disable call for this activity.
        assertEquals(activity, adapter.disabledActivity)
    }
}
