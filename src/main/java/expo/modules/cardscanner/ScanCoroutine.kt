/*
 * Lets the view's scan run off the main thread, so frame conversion and embedding don't block the
 * UI.
 */
package expo.modules.cardscanner

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs on Dispatchers.Default; k reaches runScan unchanged.
 */
suspend fun CoroutineScope.scanCoroutine(view: CardScannerView, k: Int): Any? = withContext(Dispatchers.Default) {
  runScan(view, k)
}
