/*
 * Declares the setter a view manager must implement so the delegate can apply the "config" string
 * prop.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

public interface SyrorioOverlayPreviewManagerInterface<T extends View> extends ViewManagerWithGeneratedInterface {
    void setConfig(T view, String value);
}
