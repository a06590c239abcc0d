/*
 * Fourteen constants, one for each event kind; ordinal() follows the order in which they are
 * declared.
 */
package com.apptimize;

/** The kind of an event of the results log; the builder of each kind names it. */
enum ConfigHost {
    EVENT,
    ATTRIBUTES_CHANGED,
    PARTICIPATION,
    FLUSH,
    CLEAR,
    ENROLLMENT,
    UNENROLLMENT,
    COMPONENTS,
    VERSION_SET,
    VERSION_CLEAR,
    CAPACITY,
    GAP,
    RESPONSE,
    ERROR
}
