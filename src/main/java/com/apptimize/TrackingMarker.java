/*
 * Declares no methods, so implementing it adds no behavior to a type.
 */
package com.apptimize;

public interface TrackingMarker {
}
