package expo.modules.cardscanner

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PropBooleanType2 : () -> KType {
  /**
   * Same non-null Boolean type as PropBooleanType1, as a separate object.
   */
  override fun invoke() = typeOf<Boolean>()
}
