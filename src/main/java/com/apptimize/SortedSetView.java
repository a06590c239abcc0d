/*
 * A TreeSet subclass that only keeps a reference to its owning SortedSetHolder.
 */
package com.apptimize;

import java.util.TreeSet;

class SortedSetView extends TreeSet
{
    final SortedSetHolder outer;
    
    SortedSetView(final SortedSetHolder outer) {
        this.outer = outer;
    }
}
