/*
 * Supplies the type the module declares its "sound" view prop with.
 */
package expo.modules.cardscanner

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SoundPropType : () -> KType {
  /**
   * Same non-null Boolean type as ActivePropType, as a separate object.
   */
  override fun invoke() = typeOf<Boolean>()
}
