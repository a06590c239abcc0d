/*
 * A single process-wide static int, 0 until some code assigns it.
 */
package com.apptimize;

class Counter {
    static int count;
}
