// Stand-in for Expo's module definition DSL: builders that take KType providers and use them
// to convert the values that arrive from JS (numbers come as Double).
package expo.modules.kotlin.modules

import android.view.View
import expo.modules.kotlin.AppContext
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlinx.coroutines.CoroutineScope

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)

typealias ModuleDefinitionData = ModuleDefinitionBuilder

/**
 * Only Int and Float are converted from a JS number here, and any other type is a plain cast, so a
 * number for a Long parameter or a null for an Int? one throws, where Expo's converters accept
 * both.
 */
internal fun fromJs(value: Any?, type: KType): Any? = when (type.classifier) {
  Int::class -> (value as Number).toInt()
  Float::class -> (value as Number).toFloat()
  else -> (type.classifier as KClass<*>).javaObjectType.cast(value)
}

@Suppress("UNCHECKED_CAST")
class AsyncFunctionBuilder {
  private var types = emptyList<() -> KType>()
  private var body: suspend CoroutineScope.(List<Any?>) -> Any? = { null }

  internal suspend fun call(scope: CoroutineScope, args: List<Any?>): Any? {
    require(args.size == types.size) { "expected ${types.size} arguments, got ${args.size}" }
    return scope.body(args.mapIndexed { i, arg -> fromJs(arg, types[i]()) })
  }

  internal fun plain(body: () -> Any?) {
    this.body = { body() }
  }

  fun <P0> Coroutine(t0: () -> KType, body: suspend CoroutineScope.(P0) -> Any?) {
    types = listOf(t0)
    this.body = { body(it[0] as P0) }
  }

  fun <P0, P1> Coroutine(t0: () -> KType, t1: () -> KType, body: suspend CoroutineScope.(P0, P1) -> Any?) {
    types = listOf(t0, t1)
    this.body = { body(it[0] as P0, it[1] as P1) }
  }

  fun <P0, P1, P2> Coroutine(
    t0: () -> KType, t1: () -> KType, t2: () -> KType, body: suspend CoroutineScope.(P0, P1, P2) -> Any?
  ) {
    types = listOf(t0, t1, t2)
    this.body = { body(it[0] as P0, it[1] as P1, it[2] as P2) }
  }
}

open class FunctionsBuilder {
  val functions = mutableMapOf<String, AsyncFunctionBuilder>()

  fun AsyncFunction(name: String) = AsyncFunctionBuilder().also { functions[name] = it }

  fun AsyncFunction(name: String, body: () -> Any?) = AsyncFunction(name).plain(body)
}

class ModuleDefinitionBuilder : FunctionsBuilder() {
  var name = ""
  var view: ViewDefinitionBuilder? = null

  fun Name(name: String) {
    this.name = name
  }

  fun View(viewClass: KClass<out View>, block: ViewDefinitionBuilder.() -> Unit) {
    view = ViewDefinitionBuilder(viewClass).apply(block)
  }
}

@Suppress("UNCHECKED_CAST")
class ViewDefinitionBuilder(val viewClass: KClass<out View>) : FunctionsBuilder() {
  val events = mutableSetOf<String>()
  val props = mutableMapOf<String, (View, Any?) -> Unit>()
  var onDestroy: (View) -> Unit = {}

  fun Events(vararg names: String) {
    events += names
  }

  fun <V : View, T> Prop(name: String, type: () -> KType, body: (V, T) -> Unit) {
    props[name] = { view, value -> body(view as V, fromJs(value, type()) as T) }
  }

  fun OnViewDestroys(body: (View) -> Unit) {
    onDestroy = body
  }
}
