/*
 * Lets the view's index update, which downloads and loads files, run off the main thread without
 * blocking the UI.
 */
package expo.modules.cardscanner

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the call on Dispatchers.Default; the caller suspends until it returns.
 */
suspend fun CoroutineScope.updateIndexCoroutine(view: CardScannerView): Any? = withContext(Dispatchers.Default) {
  runUpdateIndex(view)
}
