/*
 * Wraps the device's default NFC adapter for an activity: it turns foreground dispatch or reader
 * mode on and off, and pulls tags, UIDs and NDEF messages out of NFC intents. It also writes and
 * reads a credentials record. createAuthTag serializes an NfcAuthContainer with Jackson,
 * Base64-encodes the JSON and puts it in a single MIME record of APPLICATION_MIMETYPE, and
 * getAuthContainer reverses those steps. The only shared state is the constant filters. Every
 * adapter call uses the safe-call operator, so it does nothing on devices without NFC.
 */
package de.belsara.nfclib

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable
import android.util.Base64
import android.util.Log

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

import java.io.IOException

/**
 * Utility functions used for communicating via NFC.
 */
object NfcUtils {

    private val TAG = NfcUtils::class.java.simpleName

    // NDEF MIME type for the carry application
    const val APPLICATION_MIMETYPE = "application/vnd.carry"

    /**
     * isSupported matches a tag's tech list against these strings.
     */
    const val TECH_NFCA: String = "android.nfc.tech.NfcA"
    const val TECH_NDEF: String = "android.nfc.tech.Ndef"
    const val TECH_NDEFFORMATABLE: String = "android.nfc.tech.NdefFormatable"
    const val TECH_MIFAREULTRALIGHT: String = "android.nfc.tech.MifareUltralight"

    val FILTER_DISCOVERY: IntentFilter = IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)
    val FILTER_NDEFDETECTED: IntentFilter = IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED)
    val FILTER_TECHDETECTED: IntentFilter = IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)
    /**
     * Matches only NDEF intents whose MIME type is this app's type, which is the type written by
     * createAuthTag.
     */
    val FILTER_AUTH: IntentFilter = IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED, APPLICATION_MIMETYPE)

    /**
     * Default filters for foreground dispatch. They catch any discovered tag, whatever its
     * content, so tags can be written or cleared.
     */
    val WRITE_TAG_FILTERS: Array<IntentFilter> = arrayOf(
        FILTER_DISCOVERY,
        FILTER_NDEFDETECTED,
        FILTER_TECHDETECTED
    )

    fun enableNfcForegroundDispatch(
        activity: Activity,
        filters: Array<IntentFilter> = WRITE_TAG_FILTERS
    ) {
        try {
            // SINGLE_TOP sends the tag intent back to the running activity rather than starting a
            // new copy of it.
            val intent = Intent(activity, activity.javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            val pendingIntent = PendingIntent.getActivity(activity, 0, intent, 0)
            val adapter = NfcAdapter.getDefaultAdapter(activity)
            // A null tech list means only the intent filters decide which tags are dispatched
            // here.
            adapter?.enableForegroundDispatch(activity, pendingIntent, filters, null)
        } catch (exception: IllegalStateException) {
            Log.e(TAG, "Error enabling NFC foreground dispatch", exception)
        }
    }

    /**
     * Should match an earlier enableNfcForegroundDispatch on the same activity. An
     * IllegalStateException is logged, not thrown.
     */
    fun disableNfcForegroundDispatch(activity: Activity) {
        try {
            val adapter = NfcAdapter.getDefaultAdapter(activity)
            adapter?.disableForegroundDispatch(activity)
        } catch (exception: IllegalStateException) {
            Log.e(TAG, "Error disabling NFC foreground dispatch", exception)
        }
    }

    fun disableReaderMode(activity: Activity) {
        val adapter = NfcAdapter.getDefaultAdapter(activity)
        adapter?.disableReaderMode(activity)
    }

    /**
     * Reader mode is limited to NFC-A tags. Tags are handed to the callback directly rather than
     * arriving as intents.
     */
    fun enableReaderMode(activity: Activity, callback: NfcAdapter.ReaderCallback) {
        Log.i(TAG, "Enabling reader mode")
        val adapter = NfcAdapter.getDefaultAdapter(activity)
        adapter?.enableReaderMode(
            activity,
            callback,
            NfcAdapter.FLAG_READER_NFC_A,
            null
        )
    }

    fun getMessages(intent: Intent): List<NdefMessage> {
        val rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)
        // Returns an empty list when the intent carries no NDEF messages, so callers never get
        // null.
        return rawMessages?.map { it as NdefMessage }.orEmpty()
    }

    fun getTag(intent: Intent): Tag? {
        return intent.getParcelableExtra(NfcAdapter.EXTRA_TAG)
    }

    fun getUID(intent: Intent): String? {
        return getUID(getTag(intent))
    }

    fun getUID(tag: Tag?): String? {
        // Each ID byte becomes two hex digits, joined by colons and upper-cased. For example,
        // bytes 0x04, 0xA1 give "04:a1", then "04:A1". A null tag or ID gives null.
        return tag?.id?.joinToString(":") { String.format("%02x", it) }?.uppercase()
    }

    /**
     * Takes the first record, across all messages, whose type bytes spell APPLICATION_MIMETYPE. It
     * decodes the payload from Base64 and parses the resulting JSON. Returns null when no such
     * record exists.
     */
    fun getAuthContainer(intent: Intent): NfcAuthContainer? {
        return getMessages(intent)
            .flatMap { it.records.asIterable() }
            .filter { String(it.type).equals(APPLICATION_MIMETYPE) }
            .firstOrNull()
            ?.let { jacksonObjectMapper().readValue(Base64.decode(it.payload, Base64.NO_WRAP), NfcAuthContainer::class.java) }
    }

    /**
     * The text is stored as UTF-8 bytes in one MIME record.
     */
    fun prepareMessageToWrite(mimeType: String, tagData: String): NdefMessage {
        val payload = tagData.toByteArray(Charsets.UTF_8)
        val record = NdefRecord.createMime(mimeType, payload)
        return NdefMessage(arrayOf(record))
    }

    fun isSupported(techs: Array<String>): Boolean {
        var hasMifareUltralight = false
        var hasNfcA = false
        var hasNdefOrFormatable = false
        for (tech in techs) {
            when (tech) {
                TECH_MIFAREULTRALIGHT -> hasMifareUltralight = true
                TECH_NFCA -> hasNfcA = true
                TECH_NDEF, TECH_NDEFFORMATABLE -> hasNdefOrFormatable = true
            }
        }
        // All three must be present. For example, NfcA, MifareUltralight and NdefFormatable give
        // true, but NfcA and Ndef alone give false.
        return hasMifareUltralight && hasNfcA && hasNdefOrFormatable
    }

    fun clearData(intent: Intent) {
        intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)?.also { clearData(it) }
    }

    /**
     * Overwrites the tag with a message holding one TNF_EMPTY record. use closes the connection
     * even if the write throws.
     */
    fun clearData(tag: Tag) {
        Ndef.get(tag).run {
            use {
                connect()
                writeNdefMessage(NdefMessage(NdefRecord(NdefRecord.TNF_EMPTY, null, null, null)))
            }
        }
    }

    fun writeAuthTag(user: String, password: String, companySuffix: String, tag: Tag) {
        writeTag(createAuthTag(user, password, companySuffix), tag)
    }

    /**
     * Tags that already support NDEF are checked for writability and capacity, then written. Tags
     * without NDEF are formatted with the message instead.
     */
    fun writeTag(message: NdefMessage, tag: Tag?) {
        // The full serialized message size is compared with the tag's maxSize.
        val size = message.toByteArray().size

        try {
            val ndef = Ndef.get(tag)

            if (ndef != null) ndef.use {
                ndef.connect()

                if (!ndef.isWritable) {
                    throw NfcException("Tag is read-only")
                }

                if (ndef.maxSize < size) {
                    throw NfcException("Tag capacity is ${ndef.maxSize} bytes, message is $size bytes.")
                }

                ndef.writeNdefMessage(message)
            } else {
                val format = NdefFormatable.get(tag) ?: throw NfcException("Tag doesn't support NDEF.")
                try {
                    format.connect()
                    format.format(message)
                } catch (e: IOException) {
                    throw NfcException("Failed to format tag.")
                } finally {
                    format.close()
                }
            }
        } catch (e: Exception) {
            // Every failure, including the read-only and capacity checks, is logged with its own
            // message and then rethrown as one generic NfcException.
            Log.i(TAG, "Failed to write tag: ${e.message}")
            throw NfcException("Failed to write tag")
        }
    }

    private fun createAuthTag(user: String, password: String, companySuffix: String): NdefMessage {
        val container = NfcAuthContainer(user, companySuffix, password)
        val payloadBytes = jacksonObjectMapper().writeValueAsBytes(container)
        // NO_WRAP keeps the Base64 text on a single line, which matches the NO_WRAP decoding in
        // getAuthContainer.
        val content = Base64.encodeToString(payloadBytes, Base64.NO_WRAP)
        return prepareMessageToWrite(APPLICATION_MIMETYPE, content)
    }

}
