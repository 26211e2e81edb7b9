package de.belsara.timeclock.stub

import android.os.Handler
import android.os.Looper
import me.dm7.barcodescanner.zbar.BarcodeFormat
import me.dm7.barcodescanner.zbar.Result
import me.dm7.barcodescanner.zbar.ZBarScannerView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowViewGroup
import org.robolectric.util.ReflectionHelpers

/**
 * Stand-in for the native part of ZBarScannerView under Robolectric (no JVM here has its libiconv):
 * loads no library, and scan() hands a decoded code on the way the view does when its native
 * decoder found one in a preview frame. The camera itself is Robolectric's.
 */
@Implements(ZBarScannerView::class)
class ShadowZBarScannerView : ShadowViewGroup() {

    @RealObject
    private lateinit var scanner: ZBarScannerView

    /** What the decoder would report for a frame showing a code; dropped while nothing listens. */
    fun scan(contents: String, format: BarcodeFormat) {
        if (ReflectionHelpers.getField<Any?>(scanner, "mResultHandler") == null) return
        val result = Result().also {
            it.contents = contents
            it.barcodeFormat = format
        }
        // The view's own delivery: clears its handler, stops the preview, then hands the result on.
        val delivery = Class.forName("me.dm7.barcodescanner.zbar.ZBarScannerView\$1")
            .getDeclaredConstructor(ZBarScannerView::class.java, Result::class.java)
            .apply { isAccessible = true }.newInstance(scanner, result) as Runnable
        Handler(Looper.getMainLooper()).post(delivery)
    }

    companion object {
        @JvmStatic
        @Implementation
        fun __staticInitializer__() {
        }
    }
}
