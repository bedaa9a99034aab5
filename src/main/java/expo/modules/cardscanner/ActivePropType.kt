/*
 * Supplies the type that CardScannerModule declares its "active" view prop with.
 */
package expo.modules.cardscanner

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ActivePropType : () -> KType {
  /**
   * Yields non-null Boolean; typeOf keeps nullability, so Boolean? would differ.
   */
  override fun invoke() = typeOf<Boolean>()
}
