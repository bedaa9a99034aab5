/*
 * Supplies the type of scan's k, the most rows a scan returns.
 */
package expo.modules.cardscanner

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Yields the non-null Int type; typeOf keeps the argument's nullability exactly.
 */
object ScanCountType : () -> KType {
  override fun invoke() = typeOf<Int>()
}
