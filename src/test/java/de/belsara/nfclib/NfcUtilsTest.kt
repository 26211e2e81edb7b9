/*
 * Tests NfcUtils against tags built in memory. mockTag builds a Tag from a list of tech ids and
 * their extras bundles, and discovered wraps that tag in an NDEF discovery intent. That intent
 * carries whatever ShadowTagTechnology recorded as written, so every read in these tests sees the
 * previous write. The tests cover foreground dispatch and reader mode, writing, reading and
 * clearing an auth tag, formatting a blank tag, and refusing to write to unsuitable tags.
 */
package de.belsara.nfclib

import android.app.Activity
import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import de.belsara.timeclock.enableNfc
import de.belsara.timeclock.stub.ShadowTagTechnology
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A tag as the NFC service hands it on; read-write or read-only NDEF, or NdefFormatable. */
fun mockTag(ndefState: Int? = 2, maxSize: Int = 256, formatable: Boolean = false): Tag {
    // Passing ndefState as null leaves the NDEF tech out entirely. Otherwise the bundle gives the
    // tag its capacity and card state; state 1 is the read-only case used below.
    val ndef = ndefState?.let { Bundle().apply { putInt("ndefmaxlength", maxSize); putInt("ndefcardstate", it) } }
    // Ids 1 and 9 are always present; 6 is added with the NDEF bundle and 7 only for a formatable
    // tag. The tech ids and their bundles stay paired here, so the two arrays built below line up
    // index by index.
    val techs = listOfNotNull(1 to Bundle(), 9 to Bundle(), ndef?.let { 6 to it }, (7 to Bundle()).takeIf { formatable })
    // Tag.createMockTag is called through reflection. The id bytes 4, -94, 15 come back from
    // getUID as "04:A2:0F", with -94 printed as A2.
    return Tag::class.java.getMethod("createMockTag", ByteArray::class.java, IntArray::class.java,
        Array<Bundle>::class.java, Long::class.javaPrimitiveType).invoke(null, byteArrayOf(4, -94, 15),
        techs.map { it.first }.toIntArray(), techs.map { it.second }.toTypedArray(), 0L) as Tag
}

/** The intent a tag's discovery delivers, with what was written onto it. */
fun discovered(tag: Tag): Intent = Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)
    .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(ShadowTagTechnology.written(tag)))

@RunWith(RobolectricTestRunner::class)
class NfcUtilsTest {

    @Test
    fun dispatchAndReaderModeAreSwitched() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The NFC feature has to be switched on first; otherwise getDefaultAdapter has no adapter
        // to shadow.
        enableNfc(activity)
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity))
        NfcUtils.enableNfcForegroundDispatch(activity)
        assertEquals(activity, adapter.enabledActivity)
        NfcUtils.disableNfcForegroundDispatch(activity)
        assertEquals(activity, adapter.disabledActivity)
        NfcUtils.enableReaderMode(activity) { }
        assertTrue(adapter.isInReaderMode)
        NfcUtils.disableReaderMode(activity)
        assertFalse(adapter.isInReaderMode)
    }

    @Test
    fun writtenAuthTagIsReadBackAndCleared() {
        val tag = mockTag()
        assertTrue(NfcUtils.isSupported(tag.techList))
        // A tech list with only NfcA and NDEF is rejected, while the full list of the mock tag is
        // accepted.
        assertFalse(NfcUtils.isSupported(arrayOf(NfcUtils.TECH_NFCA, NfcUtils.TECH_NDEF)))
        // Arguments go in as user, password, suffix, but the container is built as user, suffix,
        // password. The equality check below therefore also checks that the fields land in the
        // right places.
        NfcUtils.writeAuthTag("anna", "geheim", "west", tag)
        assertEquals(NfcAuthContainer("anna", "west", "geheim"), NfcUtils.getAuthContainer(discovered(tag)))
        assertEquals("04:A2:0F", NfcUtils.getUID(discovered(tag)))

        NfcUtils.clearData(discovered(tag))
        // After clearData the tag holds a single record of type TNF_EMPTY, which getAuthContainer
        // then reads as null.
        assertEquals(NdefRecord.TNF_EMPTY, ShadowTagTechnology.written(tag)!!.records.single().tnf)
        assertNull(NfcUtils.getAuthContainer(discovered(tag)))

        // This tag has no NDEF tech but is formatable, so writeTag has to format it and write the
        // message.
        val blank = mockTag(ndefState = null, formatable = true)
        NfcUtils.writeTag(NfcUtils.prepareMessageToWrite("text/plain", "hallo"), blank)
        assertEquals("hallo", String(ShadowTagTechnology.written(blank)!!.records.single().payload))
    }

    @Test
    fun writeTagFailsOnReadOnlySmallOrNonNdefTags() {
        // A 100-byte payload is too large for the 50-byte tag; the other two tags are read-only or
        // lack NDEF.
        val message = NfcUtils.prepareMessageToWrite("text/plain", "x".repeat(100))
        for (tag in listOf(mockTag(ndefState = 1), mockTag(maxSize = 50), mockTag(ndefState = null))) {
            assertThrows(NfcException::class.java) { NfcUtils.writeTag(message, tag) }
            // A failed write must leave nothing recorded on the tag.
            assertNull(ShadowTagTechnology.written(tag))
        }
    }
}
