// Stand-in for Expo's view events: `val onX by EventDispatcher()` sends `onX(payload)` to JS.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class EventDispatcher {
  operator fun getValue(view: ExpoView, property: KProperty<*>) = ViewEventCallback(property.name, view)
}

class ViewEventCallback(private val name: String, private val view: ExpoView) {
  operator fun invoke(payload: Map<String, Any?>) = view.appContext.dispatchEvent(view, name, payload)
}
