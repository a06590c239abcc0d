/*
 * Callback that receives an item together with its integer index.
 */
package com.apptimize;

public interface IndexedCallback {
    void onIndexed(Object item, int index);
}
