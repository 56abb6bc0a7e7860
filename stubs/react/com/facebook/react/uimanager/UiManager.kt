// Stand-in for React Native's view managers (React Native's native core cannot run on the JVM):
// a manager creates its view and hands each prop to its delegate.
package com.facebook.react.uimanager

import android.content.Context
import android.view.View
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

open class LayoutShadowNode

class ThemedReactContext(val reactApplicationContext: ReactApplicationContext, base: Context) :
    ReactContext(base)

interface ViewManagerDelegate<T : View> {
    fun setProperty(view: T, propName: String, value: Any?)
}

interface ViewManagerWithGeneratedInterface

abstract class ViewManager<T : View, C : LayoutShadowNode> {
    abstract fun getName(): String
    protected abstract fun createViewInstance(context: ThemedReactContext): T
    protected abstract fun getDelegate(): ViewManagerDelegate<T>

    fun createView(context: ThemedReactContext, props: Map<String, Any?>): T =
        createViewInstance(context).also { updateProperties(it, props) }

    fun updateProperties(view: T, props: Map<String, Any?>) {
        props.forEach { (name, value) -> getDelegate().setProperty(view, name, value) }
    }
}

abstract class BaseViewManager<T : View, C : LayoutShadowNode> : ViewManager<T, C>()

abstract class SimpleViewManager<T : View> : BaseViewManager<T, LayoutShadowNode>()

/** Base of the generated delegates; the stand-in has no common view props, so others are ignored. */
abstract class BaseViewManagerDelegate<T : View, U : BaseViewManager<T, *>>(
    @JvmField protected val mViewManager: U,
) : ViewManagerDelegate<T> {
    override fun setProperty(view: T, propName: String, value: Any?) {}
}
