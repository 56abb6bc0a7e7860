/*
 * Keeps placed home-screen widgets showing a sampled Metrics snapshot and refreshes them on an
 * alarm that re-arms itself. Update broadcasts and the custom refresh action both lead to
 * refreshAsync, which samples on a worker thread, pushes a RemoteViews tree built from the user's
 * chosen metrics to every placed widget, then schedules the next alarm. The alarm and the refresh
 * button share one PendingIntent identity, so re-arming replaces the pending alarm and onDisabled
 * can cancel it. Once no widgets remain placed, no new alarm is scheduled.
 */
package com.syrorio.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.View
import android.widget.RemoteViews
import com.syrorio.MainActivity
import com.syrorio.R
import com.syrorio.metrics.MetricFormatter
import com.syrorio.metrics.Metrics
import com.syrorio.metrics.MetricsReader
import com.syrorio.metrics.SettingsStore
import java.text.DateFormat
import java.util.Date
import kotlin.concurrent.thread

/**
 * Desktop-widget host for the metrics panel. Renders a RemoteViews tree from a
 * [Metrics] snapshot via [pushMetrics] and re-arms an inexact alarm through
 * [scheduleNext] after every refresh.
 */
class MetricsWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        // Samples on a background thread, never on the caller's (default: main).
        refreshAsync(context)
    }

    /**
     * Arms the first alarm when a widget is first placed; after that, each refresh arms the next
     * one.
     */
    override fun onEnabled(context: Context) {
        scheduleNext(context)
    }

    override fun onDisabled(context: Context) {
        // Cancelling only matches because refreshIntent rebuilds a PendingIntent equal to the one
        // the alarm was set with.
        alarmManager(context).cancel(refreshIntent(context))
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The alarm and the refresh button both deliver ACTION_REFRESH; other actions go to the
        // base class, which dispatches onUpdate, onEnabled and onDisabled.
        if (intent.action == ACTION_REFRESH) {
            refreshAsync(context)
            return
        }
        super.onReceive(context, intent)
    }

    private fun refreshAsync(context: Context) {
        // goAsync keeps the broadcast alive after onReceive returns, and finish in the finally
        // block releases it even when reading or pushing throws; in that case scheduleNext is not
        // reached and no next alarm is armed.
        val pending = goAsync()
        thread(name = "syrorio-widget") {
            try {
                pushMetrics(context, MetricsReader(context).read())
                scheduleNext(context)
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        const val ACTION_REFRESH = "com.syrorio.widget.REFRESH"

        private val SLOT_IDS = intArrayOf(
            R.id.slot0, R.id.slot1, R.id.slot2, R.id.slot3, R.id.slot4, R.id.slot5,
        )
        private val LABEL_IDS = intArrayOf(
            R.id.label0, R.id.label1, R.id.label2, R.id.label3, R.id.label4, R.id.label5,
        )
        private val VALUE_IDS = intArrayOf(
            R.id.value0, R.id.value1, R.id.value2, R.id.value3, R.id.value4, R.id.value5,
        )
        private val ROW_IDS = intArrayOf(R.id.row0, R.id.row1, R.id.row2)

        fun widgetIds(context: Context): IntArray = AppWidgetManager.getInstance(context)
            .getAppWidgetIds(ComponentName(context, MetricsWidgetProvider::class.java))

        /** Push a fresh snapshot to all placed widgets. */
        fun pushMetrics(context: Context, m: Metrics) {
            val ids = widgetIds(context)
            // With no placed widgets there is nothing to draw, so settings and views are never
            // built.
            if (ids.isEmpty()) return
            val views = buildViews(context, m)
            AppWidgetManager.getInstance(context).updateAppWidget(ids, views)
        }

        /** Broadcasts [ACTION_REFRESH] to this provider, which samples and redraws. */
        fun requestRefresh(context: Context) {
            context.sendBroadcast(
                Intent(context, MetricsWidgetProvider::class.java).setAction(ACTION_REFRESH)
            )
        }

        private fun buildViews(context: Context, m: Metrics): RemoteViews {
            // At most six keys are taken before formatting, and keys the formatter returns null
            // for are dropped, so later ones shift left: settings [a, b, c] with b unformattable
            // fill slots 0 and 1.
            val chosen = SettingsStore.widget(context).metrics
                .take(SLOT_IDS.size)
                .mapNotNull { MetricFormatter.format(it, m) }

            val views = RemoteViews(context.packageName, R.layout.widget_metrics)
            for (i in SLOT_IDS.indices) {
                val v = chosen.getOrNull(i)
                // INVISIBLE keeps the slot's space in its row, unlike the GONE used for whole rows
                // below.
                if (v == null) {
                    views.setViewVisibility(SLOT_IDS[i], View.INVISIBLE)
                } else {
                    views.setViewVisibility(SLOT_IDS[i], View.VISIBLE)
                    views.setTextViewText(LABEL_IDS[i], v.label)
                    views.setTextViewText(VALUE_IDS[i], v.value)
                    val color = when (v.severity) {
                        MetricFormatter.HOT -> 0xFFFF5A5F.toInt()  // critical
                        MetricFormatter.WARN -> 0xFFFFC145.toInt()  // warn
                        else -> 0xFFFFFFFF.toInt()
                    }
                    views.setTextColor(VALUE_IDS[i], color)
                }
            }
            // Two slots per row; at least one row stays visible.
            val rows = ((chosen.size + 1) / 2).coerceAtLeast(1)
            for ((index, row) in ROW_IDS.withIndex()) {
                views.setViewVisibility(row, if (index < rows) View.VISIBLE else View.GONE)
            }
            views.setTextViewText(
                R.id.updated,
                DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(m.timestamp)),
            )
            // Tapping refresh fires the same broadcast as the alarm; tapping elsewhere on the root
            // opens MainActivity.
            views.setOnClickPendingIntent(R.id.refresh, refreshIntent(context))
            views.setOnClickPendingIntent(
                R.id.widget_root,
                PendingIntent.getActivity(
                    context, 0, Intent(context, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            return views
        }

        fun scheduleNext(context: Context) {
            if (widgetIds(context).isEmpty()) return
            // Minutes become milliseconds as a Long, so 15 gives an alarm 900000 ms past now;
            // ELAPSED_REALTIME does not wake the device, so a sleeping device gets the refresh
            // later.
            val minutes = SettingsStore.widget(context).refreshMinutes
            alarmManager(context).set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + minutes * 60_000L,
                refreshIntent(context),
            )
        }

        /**
         * Request code 0, a fixed action and FLAG_UPDATE_CURRENT make every call resolve to the
         * same PendingIntent, which lets set replace the earlier alarm and cancel find it.
         */
        private fun refreshIntent(context: Context): PendingIntent = PendingIntent.getBroadcast(
            context, 0,
            Intent(context, MetricsWidgetProvider::class.java).setAction(ACTION_REFRESH),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        private fun alarmManager(context: Context): AlarmManager =
            context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    }
}
