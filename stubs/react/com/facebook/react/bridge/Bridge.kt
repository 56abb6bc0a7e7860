// Stand-in for React Native's bridge classes (React Native's native core cannot run on the JVM):
// native modules, the React context that hands them out by name, promises, and plain maps and
// arrays for the values that cross to JS.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.CopyOnWriteArrayList

interface NativeModule {
    fun getName(): String
    fun invalidate()
}

abstract class ReactContextBaseJavaModule(@Suppress("UNUSED_PARAMETER") context: ReactApplicationContext) :
    NativeModule {
    override fun invalidate() {}
}

/** Marks the methods that JS may call. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ReactMethod

interface Promise {
    fun resolve(value: Any?)
    fun reject(code: String, message: String?)
    fun reject(code: String, throwable: Throwable?)
    fun reject(code: String, message: String?, throwable: Throwable?)
}

open class ReactContext(base: Context) : ContextWrapper(base) {
    internal val nativeModules = LinkedHashMap<String, NativeModule>()
    internal var active = false

    /** Listeners on the JVM side for the events that modules emit to JS. */
    val eventListeners = CopyOnWriteArrayList<(String, Any?) -> Unit>()

    fun hasActiveReactInstance(): Boolean = active

    fun getNativeModule(name: String): NativeModule? = nativeModules[name]

    fun <T> getJSModule(type: Class<T>): T {
        require(type == DeviceEventManagerModule.RCTDeviceEventEmitter::class.java) {
            "No JS module ${type.name}"
        }
        val emitter = DeviceEventManagerModule.RCTDeviceEventEmitter { event, data ->
            eventListeners.forEach { it(event, data) }
        }
        return type.cast(emitter)
    }
}

class ReactApplicationContext(base: Context) : ReactContext(base)

class WritableMap {
    private val map = LinkedHashMap<String, Any?>()
    fun putNull(key: String) { map[key] = null }
    fun putInt(key: String, value: Int) { map[key] = value }
    fun putDouble(key: String, value: Double) { map[key] = value }
    fun putBoolean(key: String, value: Boolean) { map[key] = value }
    fun putString(key: String, value: String?) { map[key] = value }
    fun putArray(key: String, value: WritableArray?) { map[key] = value?.toArrayList() }
    fun toHashMap(): HashMap<String, Any?> = HashMap(map)
}

class WritableArray {
    private val list = ArrayList<Any?>()
    fun pushInt(value: Int) { list.add(value) }
    fun toArrayList(): ArrayList<Any?> = ArrayList(list)
}

object Arguments {
    fun createMap() = WritableMap()
    fun createArray() = WritableArray()
}
