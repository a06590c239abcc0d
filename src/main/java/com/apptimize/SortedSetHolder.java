package com.apptimize;

/**
 * Outer of SortedSetView (an empty sorted set). Nothing in the library builds one.
 */
class SortedSetHolder {
}
