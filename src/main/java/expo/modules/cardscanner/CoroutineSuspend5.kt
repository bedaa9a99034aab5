package expo.modules.cardscanner

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs on Dispatchers.Default; value reaches the definition function unchanged.
 */
suspend fun CoroutineScope.CoroutineSuspend5(view: CardScannerView, value: Int): Any? = withContext(Dispatchers.Default) {
  cardScannerModuleDefinition1_11_6_1(view, value)
}
