/*
 * Applies React Native property updates for one view manager: the "config" prop goes to the
 * manager's setConfig, and every other prop name is handed to the base delegate.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.LayoutShadowNode;

public class SyrorioOverlayPreviewManagerDelegate<
        T extends View, U extends BaseViewManager<T, ? extends LayoutShadowNode>
                & SyrorioOverlayPreviewManagerInterface<T>>
        extends BaseViewManagerDelegate<T, U> {
    public SyrorioOverlayPreviewManagerDelegate(U viewManager) {
        super(viewManager);
    }

    @Override
    public void setProperty(T view, String propName, Object value) {
        switch (propName) {
            case "config":
                // A null value is passed through as null; any other value is cast to String before
                // setConfig receives it.
                mViewManager.setConfig(view, value == null ? null : (String) value);
                break;
            default:
                super.setProperty(view, propName, value);
        }
    }
}
