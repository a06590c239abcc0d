/*
 * Only supplies a log tag, taken from its simple class name.
 */
package com.apptimize;

/**
 * Outer class of EllipsizeJsonObject (the table of a text view's ellipsize modes); only its tag is used.
 */
final class TextViewSupport {
    static final String TAG = TextViewSupport.class.getSimpleName();
}
