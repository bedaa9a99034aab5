package expo.modules.cardscanner

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Runs on the main dispatcher, unlike the other view coroutines
suspend fun CoroutineScope.CoroutineSuspend9(view: CardScannerView, firstValue: Float, secondValue: Float): Any? = withContext(Dispatchers.Main) {
  // Dispatchers.Main is the Android UI thread; the caller suspends until completion.
  cardScannerModuleDefinition1_11_7_1(view, firstValue, secondValue)
}
