package com.syrorio

import android.app.Application

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.defaults.DefaultReactHost
import com.syrorio.bridge.SyrorioPackage

class MainApplication : Application(), ReactApplication {

  /**
   * Built lazily on first access. SyrorioPackage is appended to the autolinked packages, so
   * SyrorioNative and SyrorioUpdater are registered alongside them.
   */
  override val reactHost: ReactHost by lazy {
    val packages = PackageList(this).packages.apply {
      add(SyrorioPackage())
    }
    DefaultReactHost.getDefaultReactHost(
        context = applicationContext,
        packageList = packages,
    )
  }

  override fun onCreate() {
    super.onCreate()
    ReactNativeApplicationEntryPoint.loadReactNative(this)
  }
}
