/*
 * Sets up the app-wide React host and start-up order. The host is built from the autolinked
 * package list through Expo's factory. On create, the app sets the new-architecture release level,
 * loads React Native, and then notifies Expo's lifecycle dispatcher. Configuration changes are
 * also forwarded to that dispatcher.
 */
package com.taltarex.mtgscanner

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory
import java.util.Locale

class MainApplication : Application(), ReactApplication {

  /**
   * Lazy, so the host is built on first access rather than when the Application is constructed.
   */
  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages,
    )
  }

  override fun onCreate() {
    super.onCreate()
    // Resolve the release level, falling back to STABLE if the name does
    // not match the ReleaseLevel enum.
    DefaultNewArchitectureEntryPoint.releaseLevel =
      try {
        // Locale.ROOT keeps the uppercasing independent of the device locale, for example under
        // Turkish casing rules for "i".
        ReleaseLevel.valueOf("stable".uppercase(Locale.ROOT))
      } catch (_: IllegalArgumentException) {
        ReleaseLevel.STABLE
      }
    loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Forwarded after super so Expo modules receive the same configuration the Application has
    // already applied.
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
