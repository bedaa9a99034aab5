/*
 * Supplies the type of the view argument for the module's updateIndex function.
 */
package expo.modules.cardscanner

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Builds the KType of non-null CardScannerView afresh on every invoke call.
 */
object UpdateIndexViewType : () -> KType {
  override fun invoke() = typeOf<CardScannerView>()
}
