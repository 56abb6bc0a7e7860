// The start: stands in for the device (Android under Robolectric) and for the JS UI, which are
// not in this repo. It creates the app as Android's launcher would, then plays a calls file line
// by line and prints what comes back:
//   mvn -q test -Dtest=SyrorioHost -Dcalls=FILE [-Dshots=DIR]
// Its name matches none of surefire's test patterns, so `mvn test` leaves it out.
package com.syrorio

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.BatteryManager
import android.os.IThermalService
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.TextView
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.syrorio.widget.MetricsWidgetProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch

private val app get() = RuntimeEnvironment.getApplication()
private val widgetManager get() = shadowOf(AppWidgetManager.getInstance(app))

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SyrorioHost {
    private lateinit var react: ReactApplicationContext
    private val services = HashMap<String, ServiceController<out Service>>()
    private var preview: View? = null

    @Test
    fun run() {
        val calls = File(System.getProperty("calls") ?: error("give the calls file with -Dcalls=FILE"))
        val activity = launchApp()
        react = activity.reactContext
        react.eventListeners.add { name, data -> println("event $name ${json(data)}") }
        for (line in calls.readLines().map(String::trim)) {
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            try {
                play(line, activity)
            } catch (e: Exception) {
                println("error ${e.message ?: e}")
            }
            androidReplies()
        }
    }

    private fun play(line: String, activity: MainActivity) {
        val words = line.split(Regex("\\s+"))
        val arg = { i: Int -> words.getOrNull(i) ?: error("missing argument ${i}") }
        when (words[0]) {
            "grant" -> when (arg(1)) {
                "overlay" -> ShadowSettings.setCanDrawOverlays(true)
                "install" -> shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
                else -> error("grant overlay|install")
            }
            "battery" -> setBattery(arg(1).toInt(), arg(2).toInt(), arg(3).toInt(), arg(4).toInt(), arg(5) == "charging")
            "thermal" -> setThermal(arg(1).toInt(), arg(2).toFloat())
            "memory" -> setMemory(arg(1).toLong(), arg(2).toLong())
            "launcher" -> if (arg(1) == "pin") widgetManager.setRequestPinAppWidgetSupported(true) else error("launcher pin")
            "wait" -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(arg(1).toLong()))
                val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
                // Alarms fire here only after the whole wait has passed, and only those already
                // due by then. Android fires each alarm at its own trigger time.
                alarms.scheduledAlarms.filter { it.triggerAtMs <= SystemClock.elapsedRealtime() }
                    .forEach(alarms::fireAlarm)
            }
            "overlay" -> println(overlayWindow()?.let { (v, p) ->
                "overlay x=${p.x} y=${p.y} w=${v.width} h=${v.height} alpha=${p.alpha} " +
                    "touchable=${p.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE == 0}"
            } ?: "overlay none")
            "drag" -> drag(overlayWindow()?.first ?: error("no overlay"), arg(1).toFloat(), arg(2).toFloat())
            "widget" -> when (words.getOrNull(1)) {
                "add" -> addWidget().let { id -> idleUntil { widgetView(id) != null }; println("widget $id added") }
                "refresh" -> widgetIds().forEach { widgetView(it)!!.requireViewById<View>(R.id.refresh).performClick() }
                null -> widgetIds().forEach { println("widget $it ${describeWidget(widgetView(it)!!)}") }
                else -> error("widget [add|refresh]")
            }
            "preview" -> {
                val config = line.split(Regex("\\s+"), 4).getOrNull(3)?.takeUnless { it == "null" }
                preview = renderPreview(activity, config).also { layout(it, arg(1).toInt(), arg(2).toInt()) }
                println("preview ${arg(1)}x${arg(2)}")
            }
            "shot" -> {
                val view = when (arg(1)) {
                    "overlay" -> overlayWindow()?.first
                    "preview" -> preview
                    "widget" -> widgetIds().lastOrNull()?.let { id ->
                        widgetView(id)?.also { layout(it, 540, 330) }
                    }
                    else -> error("shot overlay|preview|widget NAME")
                } ?: error("no ${arg(1)} to shoot")
                println("shot ${shoot(view, arg(2))}")
            }
            else -> callModule(line)
        }
        settle()
    }

    /** What JS does for `NativeModules.X.method(...args)`: the promise goes last. */
    private fun callModule(line: String) {
        val target = line.substringBefore(' ')
        val module = react.getNativeModule(target.substringBefore('.')) ?: error("no module in $target")
        val method = module.javaClass.methods.firstOrNull {
            it.name == target.substringAfter('.') && it.isAnnotationPresent(ReactMethod::class.java)
        } ?: error("no @ReactMethod $target")
        val json = JSONArray(line.substringAfter(' ', "[]").ifBlank { "[]" })
        val types = method.parameterTypes
        require(json.length() == types.size - 1) { "$target takes ${types.size - 1} arguments" }
        val args = types.dropLast(1).mapIndexed { i, type ->
            when {
                json.isNull(i) -> null
                type == String::class.java -> json.getString(i)
                type == Int::class.javaPrimitiveType -> json.getInt(i)
                type == Double::class.javaPrimitiveType -> json.getDouble(i)
                type == Boolean::class.javaPrimitiveType -> json.getBoolean(i)
                else -> json.get(i)
            }
        }
        val promise = RecordingPromise()
        method.invoke(module, *args.toTypedArray(), promise)
        println(promise.await())
    }

    /** Does what Android does with the services and activities the app asked for, and says so. */
    private fun androidReplies() {
        val shadow = shadowOf(app)
        while (true) {
            val intent = shadow.nextStartedService ?: break
            val name = intent.component!!.className
            println("service start $name ${intent.action}")
            val controller = services.getOrPut(name) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            // Every start is given startId 1 and flags 0 here. Android gives each start request a
            // new startId.
            controller.get().onStartCommand(intent, 0, 1)
        }
        while (true) {
            val intent = shadow.nextStoppedService ?: break
            val name = intent.component!!.className
            println("service stop $name ${intent.action}")
            // A stop request for a service that was never started here does nothing, and stopping
            // a service destroys it at once.
            services.remove(name)?.destroy()
        }
        while (true) {
            val intent = shadow.nextStartedActivity ?: break
            println("activity ${intent.action} ${intent.data} ${intent.type}")
        }
    }

    private fun describeWidget(root: View): String {
        val slots = listOf(R.id.slot0, R.id.slot1, R.id.slot2, R.id.slot3, R.id.slot4, R.id.slot5)
        return slots.mapNotNull { id ->
            val slot = root.requireViewById<ViewGroup>(id).takeIf { it.visibility == View.VISIBLE }
            slot?.let { "${(it.getChildAt(0) as TextView).text}=${(it.getChildAt(1) as TextView).text}" }
        }.joinToString(" ") + " updated ${root.requireViewById<TextView>(R.id.updated).text}"
    }

    private fun layout(view: View, width: Int, height: Int) {
        view.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY),
        )
        view.layout(0, 0, width, height)
    }

    private fun shoot(view: View, name: String): String {
        if (view.width == 0) {
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        }
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(System.getProperty("shots") ?: "target/shots", "$name.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return "${file.path} ${bitmap.width}x${bitmap.height}"
    }
}

// The device's side, shared with the tests.

/** Launches MainActivity as Android's launcher would. */
fun launchApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

val MainActivity.reactContext get() = (application as MainApplication).reactHost.currentReactContext!!

/** What the JS UI renders as <SyrorioOverlayPreview config={config}/>. */
fun renderPreview(activity: MainActivity, config: String?): View {
    @Suppress("UNCHECKED_CAST")
    val manager = (activity.application as MainApplication).reactHost
        .viewManagers["SyrorioOverlayPreview"] as ViewManager<View, *>
    return manager.createView(ThemedReactContext(activity.reactContext, activity), mapOf("config" to config))
}

/** The JS side of a promise: what it settles with. */
class RecordingPromise : Promise {
    private val settled = CountDownLatch(1)
    var value: Any? = null
    var code: String? = null
    var message: String? = null

    override fun resolve(value: Any?) { this.value = value; settled.countDown() }
    override fun reject(code: String, message: String?) = reject(code, message, null)
    override fun reject(code: String, throwable: Throwable?) = reject(code, throwable?.message, throwable)
    override fun reject(code: String, message: String?, throwable: Throwable?) {
        this.code = code; this.message = message; settled.countDown()
    }

    /** Runs the main looper until the promise settles (a few seconds at most). */
    fun await(): RecordingPromise = also { idleUntil { settled.count == 0L } }

    override fun toString() = when {
        settled.count > 0 -> "no answer"
        code != null -> "reject $code $message"
        else -> "resolve ${json(value)}"
    }
}

/** A value as JS would see it, written as JSON. */
fun json(value: Any?): String {
    val plain = if (value is WritableMap) value.toHashMap() else value
    return JSONArray().put(JSONObject.wrap(plain)).toString().let { it.substring(1, it.length - 1) }
}

/**
 * Runs the main looper until [done] holds, at most [tries] times 10 ms, while background threads
 * work; says whether it held.
 */
fun idleUntil(tries: Int = 500, done: () -> Boolean): Boolean {
    repeat(tries) {
        if (done()) return true
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
    return done()
}

/** Lets background work finish and its results reach the main thread. */
fun settle() {
    repeat(20) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

@Suppress("DEPRECATION") // Android itself keeps the battery state as a sticky broadcast.
fun setBattery(level: Int, millivolts: Int, milliamps: Int, tenthsC: Int, charging: Boolean) {
    app.sendStickyBroadcast(
        Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, level)
            .putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_VOLTAGE, millivolts)
            .putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsC)
            .putExtra(
                BatteryManager.EXTRA_STATUS,
                if (charging) BatteryManager.BATTERY_STATUS_CHARGING else BatteryManager.BATTERY_STATUS_DISCHARGING,
            )
    )
    val manager = shadowOf(app.getSystemService(BatteryManager::class.java))
    manager.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, level)
    // Android reports the current in microamps.
    manager.setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, milliamps * 1000)
    manager.setIsCharging(charging)
}

fun setThermal(status: Int, headroom: Float) {
    val power = app.getSystemService(PowerManager::class.java)
    shadowOf(power).setCurrentThermalStatus(status)
    ReflectionHelpers.setField(power, "mThermalService", object : IThermalService.Default() {
        override fun getThermalHeadroom(forecastSeconds: Int) = headroom
    })
}

/** What ActivityManager.getMemoryInfo reports from now on. */
fun setMemory(totalMb: Long, availableMb: Long) {
    shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(
        ActivityManager.MemoryInfo().apply { totalMem = totalMb shl 20; availMem = availableMb shl 20 }
    )
}

fun overlayWindow(): Pair<View, WindowManager.LayoutParams>? {
    val global = WindowManagerGlobal.getInstance()
    val views: List<View> = ReflectionHelpers.getField(global, "mViews")
    val params: List<WindowManager.LayoutParams> = ReflectionHelpers.getField(global, "mParams")
    val i = params.indexOfFirst { it.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }
    return if (i < 0) null else views[i] to params[i]
}

fun drag(view: View, dx: Float, dy: Float) {
    val down = SystemClock.uptimeMillis()
    val event = { action: Int, f: Float -> MotionEvent.obtain(down, down + (f * 100).toLong(), action, 50 + dx * f, 50 + dy * f, 0) }
    listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 0.5f, MotionEvent.ACTION_MOVE to 1f, MotionEvent.ACTION_UP to 1f)
        .forEach { (action, f) -> view.dispatchTouchEvent(event(action, f)) }
}

/** What the home screen shows for widget [id], once the app has pushed its views. */
fun widgetView(id: Int): View? = widgetManager.getViewFor(id)

fun widgetIds(): IntArray = AppWidgetManager.getInstance(app)
    .getAppWidgetIds(ComponentName(app, MetricsWidgetProvider::class.java))

/** The home screen binds one more widget; Android enables the provider first, then updates it. */
fun addWidget(): Int {
    val provider = ComponentName(app, MetricsWidgetProvider::class.java)
    val id = (widgetIds().maxOrNull() ?: 0) + 1
    widgetManager.bindAppWidgetId(id, provider)
    if (widgetIds().size == 1) app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(provider))
    app.sendBroadcast(
        Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id))
    )
    return id
}

