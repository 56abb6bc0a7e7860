// Stand-in for React Native's application-level classes (React Native's native core cannot run
// on the JVM): the host that creates the packages' native modules and view managers, the
// activity delegate, the package contract and the autolinking list.
package com.facebook.react

import android.content.Context
import android.widget.FrameLayout
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

interface ReactPackage {
    fun createNativeModules(ctx: ReactApplicationContext): List<NativeModule>
    fun createViewManagers(ctx: ReactApplicationContext): List<ViewManager<*, *>>
}

interface ReactApplication {
    val reactHost: ReactHost
}

/** Holds one React context with the packages' native modules, and their view managers by name. */
class ReactHost(private val context: Context, private val packages: List<ReactPackage>) {
    var currentReactContext: ReactApplicationContext? = null
        private set
    val viewManagers = LinkedHashMap<String, ViewManager<*, *>>()

    fun start() {
        if (currentReactContext != null) return
        val ctx = ReactApplicationContext(context)
        for (pkg in packages) {
            pkg.createNativeModules(ctx).forEach { ctx.nativeModules[it.getName()] = it }
            pkg.createViewManagers(ctx).forEach { viewManagers[it.getName()] = it }
        }
        ctx.active = true
        currentReactContext = ctx
    }
}

/** Starts the application's host and shows an empty root view tagged with the component name. */
open class ReactActivityDelegate(val activity: ReactActivity, val mainComponentName: String?) {
    fun onCreate() {
        (activity.application as ReactApplication).reactHost.start()
        activity.setContentView(FrameLayout(activity).apply { tag = mainComponentName })
    }
}

/** The packages that autolinking found in node_modules: none here. */
class PackageList(@Suppress("UNUSED_PARAMETER") context: Context) {
    val packages: ArrayList<ReactPackage> = ArrayList()
}

object ReactNativeApplicationEntryPoint {
    /** React Native loads its native libraries here; the stand-in has none to load. */
    fun loadReactNative(@Suppress("UNUSED_PARAMETER") context: Context) {}
}
