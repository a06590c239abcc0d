/*
 * Callback base that receives property-set and child-change notices from the hooks and supplies
 * the dispatcher they use.
 */
package com.apptimize;

import java.lang.reflect.Method;

/**
 * Told by the hook engine's listeners when the app sets a watched property of a view or adds or removes
 * a view's children.
 */
abstract class PropertyListener {
    // Flow flag read by the view hooks; it stays 0.
    static int debugMode;

    abstract Dispatcher getDispatcher();

    /**
     * The method argument identifies the hooked setter that belongs to the property.
     */
    abstract void onPropertySet(Object view, ViewProperty property, Method method);

    abstract void onChildrenChanged(Object group);
}
