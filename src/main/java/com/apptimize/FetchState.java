/*
 * Constants only; no step carries behaviour or data of its own.
 */
package com.apptimize;

/** The steps a metadata fetch can be in; the manager turns a set of them into ApptimizeMetadataStateFlags. */
enum FetchState {
    DOWNLOADING,
    OUTDATED,
    PROCESSING,
    QUEUED
}
