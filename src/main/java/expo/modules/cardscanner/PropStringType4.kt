package expo.modules.cardscanner

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PropStringType4 : () -> KType {
  /**
   * Yields non-null String; String? would be a distinct nullable KType.
   */
  override fun invoke() = typeOf<String>()
}
