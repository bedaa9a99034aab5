/*
 * Supplies the type the module declares its "hubLambda" view prop with.
 */
package expo.modules.cardscanner

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object HubLambdaPropType : () -> KType {
  /**
   * Yields the non-null Float KType, built afresh on every invoke call.
   */
  override fun invoke() = typeOf<Float>()
}
