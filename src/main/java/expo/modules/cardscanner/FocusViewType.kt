/*
 * Supplies the type of the view argument for the module's focus function.
 */
package expo.modules.cardscanner

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Yields the non-null CardScannerView KType, built anew on each call.
 */
object FocusViewType : () -> KType {
  override fun invoke() = typeOf<CardScannerView>()
}
