/*
 * Hands React Native the app's native pieces: SyrorioModule and UpdateModule, built on the same
 * application context, and an OverlayPreviewManager for the preview view.
 */
package com.syrorio.bridge

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.syrorio.overlay.OverlayPreviewManager

class SyrorioPackage : ReactPackage {
    override fun createNativeModules(ctx: ReactApplicationContext): List<NativeModule> =
        listOf(SyrorioModule(ctx), UpdateModule(ctx))

    override fun createViewManagers(ctx: ReactApplicationContext): List<ViewManager<*, *>> =
        listOf(OverlayPreviewManager())
}
