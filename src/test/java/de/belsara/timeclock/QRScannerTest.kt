/*
 * Tests QRScannerActivity. On start it asks for the camera. The camera is opened in the background
 * and released on pause. The floating button switches whether scans count. An accepted scan
 * finishes the activity with its contents and format as the result and plays one tone.
 */
package de.belsara.timeclock

import android.Manifest
import android.app.Activity
import android.os.Looper
import com.google.android.material.floatingactionbutton.FloatingActionButton
import de.belsara.timeclock.stub.ShadowZBarScannerView
import me.dm7.barcodescanner.zbar.BarcodeFormat
import me.dm7.barcodescanner.zbar.ZBarScannerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class QRScannerTest {

    @Test
    fun scannerAsksForCameraPausesAndReturnsItsScan() {
        val controller = Robolectric.buildActivity(QRScannerActivity::class.java).setup()
        val activity = controller.get()
        assertEquals(Manifest.permission.CAMERA,
            shadowOf(activity).lastRequestedPermission.requestedPermissions.single())

        val view = activity.findViewById<ZBarScannerView>(R.id.scanner)
        // mCameraWrapper is set only while the camera is open. It is filled in the background, so
        // the test waits for it.
        val camera = { ReflectionHelpers.getField<Any?>(view, "mCameraWrapper") }
        waitFor { camera() != null }
        controller.pause()
        assertNull(camera())
        controller.resume()

        val scanner = Shadow.extract<ShadowZBarScannerView>(view)
        val toggle = activity.findViewById<FloatingActionButton>(R.id.toggle_active)
        // After one click the button shows the pause icon, and the scan below is ignored.
        toggle.performClick()
        assertEquals(R.drawable.ic_pause_24px, shadowOf(toggle.drawable).createdFromResId)
        scanner.scan("ignored", BarcodeFormat.QRCODE)
        // Idling the main looper lets the scan's handling run before the activity state is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)

        // After the second click the button shows the play icon, and the next scan is accepted.
        toggle.performClick()
        assertEquals(R.drawable.ic_play_arrow_24px, shadowOf(toggle.drawable).createdFromResId)
        scanner.scan("{\"localPort\":9090}", BarcodeFormat.QRCODE)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("{\"localPort\":9090}", shadowOf(activity).resultIntent.getStringExtra("contents"))
        assertEquals("QRCODE", shadowOf(activity).resultIntent.getStringExtra("format"))
        // Exactly one tone is played, for the accepted scan only.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)
    }
}
