package com.syrorio

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch

/** Launches MainActivity as Android's launcher would and returns the started host's context. */
fun launchApp(): ReactApplicationContext {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    val app = RuntimeEnvironment.getApplication() as MainApplication
    return app.reactHost.currentReactContext!!
}

@Suppress("UNCHECKED_CAST")
fun <T> ReactApplicationContext.module(name: String) = getNativeModule(name) as T

/** Records what a module settles its promise with, the way the JS side would receive it. */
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

    /** Runs the main looper until the promise settles (module work runs on its own threads). */
    fun await(): RecordingPromise {
        repeat(1000) {
            if (settled.count == 0L) return this
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        fail("promise never settled")
        return this
    }
}

/** Calls a module method with a fresh promise and waits for it to settle. */
fun call(method: (Promise) -> Unit): RecordingPromise = RecordingPromise().also(method).await()
