package com.syrorio

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The started app's native module, as JS reaches it by name. */
@Suppress("UNCHECKED_CAST")
fun <T> module(name: String): T = launchApp().reactContext.getNativeModule(name) as T

/** Calls a module method as JS would and waits for its promise to settle. */
fun call(method: (Promise) -> Unit): RecordingPromise = RecordingPromise().also(method).await()

@Suppress("UNCHECKED_CAST")
val RecordingPromise.map get() = (value as WritableMap).toHashMap()

/** Runs the main looper until [done] holds, giving background threads time to finish. */
fun eventually(done: () -> Boolean) = assertTrue("condition never held", idleUntil(300, done))

/** A permission check that turns true once the user grants it, and its system screen for this app. */
fun assertPermission(check: (Promise) -> Unit, open: (Promise) -> Unit, grant: () -> Unit, screen: String) {
    assertEquals(false, call(check).value)
    grant()
    assertEquals(true, call(check).value)
    call(open)
    val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    assertEquals(listOf(screen, "package:com.syrorio"), listOf(intent.action, intent.dataString))
}
