// Stand-in for Expo's splash screen: records the activity and whether it was registered
// before the activity set any content, as the real splash screen must be.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  var activity: Activity? = null
    private set
  var beforeContent = false
    private set

  fun registerOnActivity(activity: Activity) {
    this.activity = activity
    beforeContent = activity.window.peekDecorView() == null
  }
}
