// Stand-in for React Native's DeviceEventManagerModule (React Native's native core cannot run on
// the JVM): only the JS event emitter's interface, which ReactContext.getJSModule hands out.
package com.facebook.react.modules.core

class DeviceEventManagerModule private constructor() {
    fun interface RCTDeviceEventEmitter {
        fun emit(eventName: String, data: Any?)
    }
}
