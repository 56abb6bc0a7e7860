package com.syrorio.overlay

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManagerDelegate
import com.facebook.react.viewmanagers.SyrorioOverlayPreviewManagerDelegate
import com.facebook.react.viewmanagers.SyrorioOverlayPreviewManagerInterface
import com.syrorio.metrics.MetricFormatter
import com.syrorio.metrics.MetricsReader
import com.syrorio.metrics.SettingsStore
import org.json.JSONObject

/**
 * The JS UI's live preview of the overlay: an [OverlayView] scaled to fit the bounds the host
 * gives it, drawn from the "config" prop (the overlay settings JSON) and a fresh metrics snapshot.
 */
class OverlayPreviewManager :
    SimpleViewManager<OverlayView>(), SyrorioOverlayPreviewManagerInterface<OverlayView> {

    private val delegate = SyrorioOverlayPreviewManagerDelegate<OverlayView, OverlayPreviewManager>(this)

    override fun getName() = "SyrorioOverlayPreview"

    override fun getDelegate(): ViewManagerDelegate<OverlayView> = delegate

    override fun createViewInstance(context: ThemedReactContext) = OverlayView(context, fitToBounds = true)

    /** A null config shows the default overlay settings. */
    override fun setConfig(view: OverlayView, value: String?) {
        val settings = SettingsStore.parseOverlay(JSONObject(value ?: "{}"))
        val m = MetricsReader(view.context).read()
        view.update(settings, settings.metrics.mapNotNull { MetricFormatter.format(it, m) })
    }
}
