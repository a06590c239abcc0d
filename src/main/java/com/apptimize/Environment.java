/*
 * Two constants that name which database file a helper works on.
 */
package com.apptimize;

/** Which of the library's databases: each has its own file (DatabaseHelper.resolveDatabaseName). */
enum Environment {
    PRIMARY,
    SECONDARY
}
