/*
 * Launches MainActivity under Robolectric and checks the app's startup wiring. It covers what the
 * React Native and Expo entry points were handed, the new-architecture delegate and the visible
 * root view. It also covers back-button behaviour on either side of SDK 30, and configuration
 * changes passed on to Expo's lifecycle dispatcher.
 */
package com.taltarex.mtgscanner

import android.content.res.Configuration
import android.os.Build
import android.view.ViewGroup
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppTest {
  /**
   * setup drives the activity through create, start and resume, so it is on screen when returned.
   */
  private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

  @Test
  fun launchLoadsReactNativeAndShowsTheRootView() {
    val activity = launch()
    val app = activity.application as MainApplication
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertSame(app, ReactNativeApplicationEntryPoint.loadedFor)
    assertSame(app, ApplicationLifecycleDispatcher.created)
    assertSame(activity, SplashScreenManager.activity)
    assertTrue(SplashScreenManager.beforeContent)
    val wrapper = activity.reactActivityDelegate as ReactActivityDelegateWrapper
    val delegate = wrapper.delegate as DefaultReactActivityDelegate
    assertTrue(wrapper.isNewArchitectureEnabled && delegate.fabricEnabled)
    assertEquals("main", delegate.mainComponentName)
    // The content view's first child is the mounted root view; isShown requires it and all its
    // parents to be visible.
    assertTrue(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).isShown)
  }

  @Test
  fun backMovesARootActivityToTheBackOnSdk30AndLower() {
    val sdk = Build.VERSION.SDK_INT
    // SDK_INT is overwritten to 30 by reflection and restored in finally, so later tests see the
    // real level.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      val root = launch()
      // A task root that handles back moves its task behind others rather than finishing.
      root.onBackPressed()
      assertTrue(shadowOf(root).isTaskMovedToBack)
      assertFalse(root.isFinishing)
      val other = launch()
      // An activity that is not the task root finishes instead.
      shadowOf(other).setIsTaskRoot(false)
      other.onBackPressed()
      assertTrue(other.isFinishing)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
  }

  @Test
  fun backRunsTheDefaultOnNewerSdks() {
    val activity = launch()
    activity.onBackPressed()
    assertFalse(shadowOf(activity).isTaskMovedToBack)
    assertTrue(activity.isFinishing)
  }

  @Test
  fun configurationChangesReachExpo() {
    val app = launch().application
    // A changed copy, so that assertSame proves the dispatcher got this exact object.
    val config = Configuration(app.resources.configuration).apply { fontScale = 1.5f }
    app.onConfigurationChanged(config)
    assertSame(config, ApplicationLifecycleDispatcher.configuration)
  }
}
