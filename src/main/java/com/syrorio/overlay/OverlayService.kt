/*
 * Runs a foreground service that floats a metrics window over other apps. onStartCommand routes
 * START, which promotes the service to foreground, and APPLY; both end in apply. apply reloads the
 * saved settings, creates the view and layout params on its first call and updates them on later
 * calls, then restarts the tick loop. Each tick reads metrics on a single background thread, posts
 * the formatted values back to the main thread, and schedules itself again. Touch drags move the
 * window through the shared params and save the final position; onDestroy stops the loop and
 * removes the window.
 */
package com.syrorio.overlay

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.WindowManager
import com.syrorio.R
import com.syrorio.metrics.MetricFormatter
import com.syrorio.metrics.MetricsReader
import com.syrorio.metrics.OverlaySettings
import com.syrorio.metrics.SettingsStore
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Foreground service that floats an [OverlayView] over other apps and refreshes it every
 * refreshMs. START shows the window; APPLY re-reads the saved settings into the running window.
 */
class OverlayService : Service() {

    /**
     * Resolved on first use, which happens after the service is attached to its context.
     */
    private val windowManager by lazy { getSystemService(WINDOW_SERVICE) as WindowManager }
    private val reader by lazy { MetricsReader(this) }
    /**
     * All view, window manager and tick scheduling work runs on this main-thread handler.
     */
    private val main = Handler(Looper.getMainLooper())
    /** Metrics are read here, off the main thread, one read at a time. */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Assigned by apply before the first tick is posted and before the view that delivers touches
     * exists, so tick and onTouch always find it set.
     */
    private lateinit var settings: OverlaySettings
    /**
     * Null until the first apply and again after onDestroy.
     */
    private var view: OverlayView? = null
    /**
     * While this is null, apply adds the window; once set, apply updates the existing window
     * instead.
     */
    private var params: WindowManager.LayoutParams? = null

    // Drag state: the finger's raw position and the window's position when the finger went down.
    private var downX = 0f
    private var downY = 0f
    private var startX = 0
    private var startY = 0

    /**
     * The tick copies the current settings into s so the background read and its posted update use
     * one snapshot, even if apply replaces settings meanwhile. It schedules the next tick right
     * after handing off the read, so ticks come every refreshMs however long a read takes; slow
     * reads queue on the single thread.
     */
    private val tick = object : Runnable {
        override fun run() {
            val s = settings
            io.execute {
                val m = reader.read()
                val values = s.metrics.mapNotNull { MetricFormatter.format(it, m) }
                // view may already be null here if onDestroy ran before this post.
                main.post { view?.update(s, values) }
            }
            // With refreshMs 500, the next tick runs 500 ms after this one started.
            main.postDelayed(this, s.refreshMs)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Set on creation, so the flag is already true while the first command is handled.
        running = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                // Promotes the service to foreground before the window is shown.
                startForeground(NOTIFICATION_ID, notification())
                apply()
            }
            ACTION_APPLY -> apply()
        }
        // A null or unknown action does nothing, and the service is not restarted after the system
        // kills it.
        return START_NOT_STICKY
    }

    /** Shows the window, or moves and restyles it, from the saved settings; restarts the refresh. */
    private fun apply() {
        // Reloaded on every apply so that saved changes, including a reset position, reach a
        // running window.
        settings = SettingsStore.overlay(this)
        // The view is created once, and its touch listener is attached only then.
        val v = view ?: OverlayView(this).also {
            it.setOnTouchListener { _, e -> onTouch(e) }
            view = it
        }
        // Built once; later calls change this same object and pass it to updateViewLayout.
        val p = params ?: WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE
            },
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.TOP or Gravity.START }
        p.x = settings.x
        p.y = settings.y
        p.alpha = settings.opacity
        // The flags are rebuilt rather than or-ed in, so turning clickThrough off also clears
        // NOT_TOUCHABLE.
        p.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            if (settings.clickThrough) WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE else 0
        if (params == null) windowManager.addView(v, p) else windowManager.updateViewLayout(v, p)
        params = p
        // Removing pending ticks first keeps repeated applies from running two loops; the new loop
        // starts at once with the new settings.
        main.removeCallbacks(tick)
        main.post(tick)
    }

    private fun onTouch(e: MotionEvent): Boolean {
        val v = view ?: return false
        val p = params ?: return false
        // Returning false leaves the gesture unconsumed, so a locked window does not move.
        if (settings.lockPosition) return false
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Moves are measured from these origins rather than step by step, so rounding does
                // not build up during a drag.
                downX = e.rawX
                downY = e.rawY
                startX = p.x
                startY = p.y
            }
            MotionEvent.ACTION_MOVE -> {
                v.dragging = true
                // For a window at 24,120 and a finger moved by 30,40, the window goes to 54,160.
                p.x = startX + (e.rawX - downX).toInt()
                p.y = startY + (e.rawY - downY).toInt()
                windowManager.updateViewLayout(v, p)
            }
            // The position is saved only after a move; a plain tap saves nothing.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (v.dragging) {
                v.dragging = false
                SettingsStore.savePosition(this, p.x, p.y)
            }
        }
        // Consuming ACTION_DOWN is what makes the later MOVE and UP events reach this listener.
        return true
    }

    private fun notification(): Notification {
        // Notification channels exist from API 26 on; creating the same channel on a later start
        // leaves the existing channel as it is.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            )
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(this)
        }
        // Ongoing, so the user cannot swipe the notification away while the overlay runs.
        return builder.setSmallIcon(R.drawable.ic_stat_syrorio)
            .setContentTitle(getString(R.string.app_name))
            .setOngoing(true)
            .build()
    }

    override fun onDestroy() {
        // Stops ticking first. After shutdown, a read already queued may still finish, and its
        // posted update then finds view null.
        main.removeCallbacks(tick)
        io.shutdown()
        // Removes the window only if apply ever added one.
        view?.let(windowManager::removeView)
        view = null
        params = null
        running = false
        super.onDestroy()
    }

    companion object {
        /**
         * These are the intent actions that onStartCommand recognizes.
         */
        const val ACTION_START = "com.syrorio.overlay.START"
        const val ACTION_APPLY = "com.syrorio.overlay.APPLY"
        private const val CHANNEL_ID = "overlay"
        private const val NOTIFICATION_ID = 1

        /** True from the service's start until it is destroyed. */
        @Volatile
        var running = false
            private set
    }
}
