/*
 * Casts the passed View to CardScannerView and releases it; any other View type throws
 * ClassCastException.
 */
package expo.modules.cardscanner

import android.view.View

object ViewDestroyRelease : (View) -> Unit {
  override fun invoke(it: View) {
    (it as CardScannerView).release()
  }
}
