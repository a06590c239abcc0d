/*
 * One method that returns the DataStore callers read from and write to.
 */
package com.apptimize;

/** Hands out the store of one Environment (DatabaseHelper.getInstance keeps one per Environment). */
interface DatabaseManager {
    DataStore getStore();
}
