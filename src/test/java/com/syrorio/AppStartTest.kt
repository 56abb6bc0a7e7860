/*
 * Launches the app under Robolectric and checks its startup wiring: MainApplication is the
 * application, the first child of the content view carries the "Syrorio" tag, both native modules
 * answer to the names JS uses, and the React host registers OverlayPreviewManager under
 * "SyrorioOverlayPreview".
 */
package com.syrorio

import android.view.ViewGroup
import com.syrorio.overlay.OverlayPreviewManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launcherStartsHostWithModulesAndPreviewManager() {
        val activity = launchApp()
        assertTrue(RuntimeEnvironment.getApplication() is MainApplication)
        assertEquals("Syrorio", activity.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0).tag)
        val ctx = activity.reactContext
        assertEquals("SyrorioNative", ctx.getNativeModule("SyrorioNative")!!.getName())
        assertEquals("SyrorioUpdater", ctx.getNativeModule("SyrorioUpdater")!!.getName())
        val host = (activity.application as MainApplication).reactHost
        // This name matches getName in OverlayPreviewManager, so the lookup by name finds the
        // manager.
        assertTrue(host.viewManagers["SyrorioOverlayPreview"] is OverlayPreviewManager)
    }
}
