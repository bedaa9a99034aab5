/*
 * Supplies the type of focus's x coordinate, given in view pixels.
 */
package expo.modules.cardscanner

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Yields non-null Float; Float? would be a different, nullable KType.
 */
object FocusXType : () -> KType {
  override fun invoke() = typeOf<Float>()
}
