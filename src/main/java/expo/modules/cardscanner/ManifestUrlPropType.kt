/*
 * Supplies the type the module declares its "manifestUrl" view prop with.
 */
package expo.modules.cardscanner

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ManifestUrlPropType : () -> KType {
  /**
   * Yields non-null String; String? would be a distinct nullable KType.
   */
  override fun invoke() = typeOf<String>()
}
