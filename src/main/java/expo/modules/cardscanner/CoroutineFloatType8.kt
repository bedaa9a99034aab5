package expo.modules.cardscanner

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Same non-null Float type as CoroutineFloatType7, as a separate object.
 */
object CoroutineFloatType8 : () -> KType {
  override fun invoke() = typeOf<Float>()
}
