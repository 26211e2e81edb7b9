package de.belsara.timeclock.stub

import android.nfc.NdefMessage
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.util.WeakHashMap

/**
 * Stand-in for an NFC tag's I/O under Robolectric, which has no NFC service for Ndef and
 * NdefFormatable to talk to: connecting and closing always work, and what is written or formatted
 * onto a tag is kept with that tag, so that it can be read back with written().
 */
@Implements(className = "android.nfc.tech.BasicTagTechnology")
open class ShadowTagTechnology {

    @Implementation
    protected fun connect() {
    }

    @Implementation
    protected fun close() {
    }

    companion object {
        private val contents = WeakHashMap<Tag, NdefMessage>()

        /** The message last written onto the tag, as a reader would find it there. */
        fun written(tag: Tag): NdefMessage? = contents[tag]

        internal fun write(tag: Tag, message: NdefMessage) {
            contents[tag] = message
        }
    }
}

@Implements(Ndef::class)
class ShadowNdef : ShadowTagTechnology() {
    @RealObject
    private lateinit var ndef: Ndef

    @Implementation
    protected fun writeNdefMessage(message: NdefMessage) = write(ndef.tag, message)
}

@Implements(NdefFormatable::class)
class ShadowNdefFormatable : ShadowTagTechnology() {
    @RealObject
    private lateinit var formatable: NdefFormatable

    @Implementation
    protected fun format(message: NdefMessage) = write(formatable.tag, message)
}
