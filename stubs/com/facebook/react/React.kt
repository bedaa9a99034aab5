// Stand-ins for React Native's application side: the host, packages and native loading.
package com.facebook.react

import android.content.Context

interface ReactApplication {
  val reactHost: ReactHost
}

interface ReactHost

interface ReactPackage

object ReactNativeApplicationEntryPoint {
  /** The context React Native was loaded for; the native libraries themselves cannot load here. */
  var loadedFor: Context? = null
    private set

  @JvmStatic
  fun loadReactNative(context: Context) {
    loadedFor = context
  }
}
