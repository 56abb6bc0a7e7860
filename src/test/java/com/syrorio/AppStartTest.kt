package com.syrorio

import android.view.ViewGroup
import org.robolectric.RuntimeEnvironment
import com.syrorio.overlay.OverlayPreviewManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launcherStartsHostWithModulesAndPreviewManager() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(RuntimeEnvironment.getApplication() is MainApplication)
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        assertEquals("Syrorio", root.tag)
        val host = (activity.application as MainApplication).reactHost
        val ctx = host.currentReactContext!!
        assertEquals("SyrorioNative", ctx.getNativeModule("SyrorioNative")!!.getName())
        assertEquals("SyrorioUpdater", ctx.getNativeModule("SyrorioUpdater")!!.getName())
        assertTrue(host.viewManagers["SyrorioOverlayPreview"] is OverlayPreviewManager)
    }
}
