package de.belsara.timeclock.stub

import net.sourceforge.zbar.ImageScanner
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the native zbar ImageScanner under Robolectric (no JVM here has its libzbarjni):
 * loads no library and keeps no native scanner; ZBarScannerView creates and configures it.
 */
@Implements(ImageScanner::class)
class ShadowImageScanner {

    @Implementation
    protected fun create(): Long = 1

    @Implementation
    protected fun setConfig(symbol: Int, config: Int, value: Int) {
    }

    @Implementation
    protected fun destroy(peer: Long) {
    }

    companion object {
        @JvmStatic
        @Implementation
        fun __staticInitializer__() {
        }
    }
}
