/*
 * Turns a response body into a value; parse may throw JSONException.
 */
package com.apptimize;

import org.json.JSONException;

interface Parser<T> {
    T parse(String body) throws JSONException;
}
