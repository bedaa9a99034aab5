/*
 * Supplies the type of focus's y coordinate, given in view pixels.
 */
package expo.modules.cardscanner

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Same non-null Float type as FocusXType, as a separate object.
 */
object FocusYType : () -> KType {
  override fun invoke() = typeOf<Float>()
}
