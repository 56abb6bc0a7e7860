package com.syrorio

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

/**
 * Hosts the JS UI. The name returned by getMainComponentName must match the component name
 * registered on the JS side, or nothing is rendered.
 */
class MainActivity : ReactActivity() {

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component. e.g. "Syrorio"
   */
  override fun getMainComponentName(): String = "Syrorio"

  /**
   * Returns the instance of the [ReactActivityDelegate].
   *
   * We use [DefaultReactActivityDelegate], with Fabric enabled according to
   * [DefaultNewArchitectureEntryPoint.fabricEnabled].
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(
          this,
          mainComponentName,
          DefaultNewArchitectureEntryPoint.fabricEnabled,
      )
}
