package expo.modules.cardscanner

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Runs on the main dispatcher, unlike the other view coroutines
suspend fun CoroutineScope.focusCoroutine(view: CardScannerView, x: Float, y: Float): Any? = withContext(Dispatchers.Main) {
  // Dispatchers.Main is the Android UI thread; the caller suspends until completion.
  runFocus(view, x, y)
}
