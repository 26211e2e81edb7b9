/*
 * Plays a non-blocking notification-stream tone and frees its generator later on the main thread.
 */
package de.belsara.timeclock.util

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper

object BeepHelper {

    fun beep(duration : Int) {
        // A new generator is made on every call, at volume 100 on the 0–100 scale.
        val toneG = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100)
        toneG.startTone(ToneGenerator.TONE_DTMF_0, duration)

        // release the generator once the tone has finished playing
        Handler(Looper.getMainLooper()).postDelayed({
            // A 50 ms margin past the tone, so a 200 ms beep is released after 250 ms.
            toneG.release()
        }, (duration + 50).toLong())
    }
}
