/*
 * Supplies the type of the view argument for the module's scan function.
 */
package expo.modules.cardscanner

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Yields the non-null CardScannerView type; a nullable view would need CardScannerView?.
 */
object ScanViewType : () -> KType {
  override fun invoke() = typeOf<CardScannerView>()
}
