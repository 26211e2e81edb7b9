/*
 * Shows a camera barcode scanner and returns the first scanned code to the calling activity. The
 * camera runs only between onResume and onPause. A scan sets RESULT_OK with the extras "contents"
 * and the format name, then finishes. A floating button pauses scanning by detaching the result
 * handler and resumes it by reattaching this activity.
 */
package de.belsara.timeclock

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.floatingactionbutton.FloatingActionButton

import de.belsara.timeclock.util.BeepHelper
import de.belsara.timeclock.util.CameraPermissionHelper

import me.dm7.barcodescanner.zbar.Result
import me.dm7.barcodescanner.zbar.ZBarScannerView

class QRScannerActivity : AppCompatActivity(), ZBarScannerView.ResultHandler {
    private lateinit var scannerView: ZBarScannerView
    private lateinit var toggleActiveBtn: FloatingActionButton
    private var active = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_q_r_scanner)

        scannerView = findViewById(R.id.scanner)
        toggleActiveBtn = findViewById(R.id.toggle_active)

        toggleActiveBtn.setOnClickListener {
            toggleActive()
        }
    }

    override fun onResume() {
        super.onResume()

        // Permission is only requested here; the camera is started whether or not permission is
        // already granted.
        if (!CameraPermissionHelper.hasCameraPermission(this)) {
            CameraPermissionHelper.requestCameraPermission(this)
        }
        scannerView.setResultHandler(this)
        scannerView.startCamera()
    }

    override fun onPause() {
        super.onPause()

        scannerView.stopCamera()
    }

    override fun handleResult(rawResult: Result?) {
        rawResult?.let {
            BeepHelper.beep(BEEP_DURATION)
            val returnIntent = Intent()
            returnIntent.putExtra("contents", it.contents)
            returnIntent.putExtra("format", it.barcodeFormat.name)
            setResult(RESULT_OK, returnIntent)

            finish()
        }

        // Runs for every callback, including a null result, because ZBarScannerView stops its
        // preview after each result until this call.
        scannerView.resumeCameraPreview(this)
    }

    private fun toggleActive() {
        // When active the play icon is shown and resumeCameraPreview(this) reattaches the handler;
        // when paused the pause icon is shown and the null handler drops results.
        active = !active
        if (active) {
            toggleActiveBtn.setImageResource(R.drawable.ic_play_arrow_24px)
            scannerView.resumeCameraPreview(this)
        } else {
            scannerView.setResultHandler(null)
            toggleActiveBtn.setImageResource(R.drawable.ic_pause_24px)
        }
    }

    companion object {
        const val TAG = "QRScannerActivity"

        const val REQUEST_ID_MULTIPLE_PERMISSIONS = 17

        const val BEEP_DURATION = 200
    }
}
