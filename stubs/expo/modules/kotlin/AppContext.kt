// Stand-in for Expo's app context, with the calls the JS side makes: module functions,
// views (created, given props, called, destroyed) and the view events they send back.
package expo.modules.kotlin

import android.content.Context
import android.view.View
import expo.modules.kotlin.modules.AsyncFunctionBuilder
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ViewDefinitionBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class AppContext(val reactContext: Context?, modules: List<Module>) {
  private val definitions = modules.associate { module ->
    module.appContext = this
    module.definition().let { it.name to it }
  }
  private val views = HashMap<View, ViewDefinitionBuilder>()

  /** Receives each declared view event: the view, the event's name, its payload. */
  var onViewEvent: (View, String, Map<String, Any?>) -> Unit = { _, _, _ -> }

  /** Runs like an Expo AsyncFunction: off the caller's thread, answered as a promise. */
  private fun call(function: AsyncFunctionBuilder, args: List<Any?>): Deferred<Any?> =
    CoroutineScope(Dispatchers.Default).async { function.call(this, args) }

  fun callFunction(module: String, name: String, vararg args: Any?) =
    call(definitions.getValue(module).functions.getValue(name), args.toList())

  fun createView(module: String, context: Context): View {
    val definition = definitions.getValue(module).view!!
    return definition.viewClass.java.getConstructor(Context::class.java, AppContext::class.java)
      .newInstance(context, this).also { views[it] = definition }
  }

  fun setViewProp(view: View, name: String, value: Any?) = views.getValue(view).props.getValue(name)(view, value)

  fun callViewFunction(view: View, name: String, vararg args: Any?) =
    call(views.getValue(view).functions.getValue(name), listOf(view) + args)

  fun destroyView(view: View) {
    views.remove(view)?.onDestroy?.invoke(view)
  }

  internal fun dispatchEvent(view: View, name: String, payload: Map<String, Any?>) {
    if (views[view]?.events?.contains(name) == true) onViewEvent(view, name, payload)
  }
}
