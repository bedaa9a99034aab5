// Stand-ins for Expo's React Native glue: the activity delegate wrapper, the application
// lifecycle dispatcher, the modules package and the React host that runs its modules.
package expo.modules

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module

class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  val isNewArchitectureEnabled: Boolean,
  val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  /**
   * Only forwards onCreate to the wrapped delegate; Expo's own wrapper also runs its registered
   * activity lifecycle listeners.
   */
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
}

/** Records what reached it: no lifecycle listeners are registered here. */
object ApplicationLifecycleDispatcher {
  var created: Application? = null
    private set
  var configuration: Configuration? = null
    private set

  fun onApplicationCreate(application: Application) {
    created = application
  }

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {
    configuration = newConfig
  }
}

/** Autolinked Expo modules, by class. */
class ExpoModulesPackage(val modules: List<Class<out Module>>) : ReactPackage

/** Creates each Expo module of the packages and keeps them in one [AppContext]. */
class ExpoReactHost(context: Context, packages: List<ReactPackage>) : ReactHost {
  val appContext = AppContext(context,
    packages.filterIsInstance<ExpoModulesPackage>().flatMap { it.modules }.map { it.getDeclaredConstructor().newInstance() })
}

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
    ExpoReactHost(context, packageList)
}
