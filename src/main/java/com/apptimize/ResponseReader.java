/*
 * Abstract base for parsers that turn a response stream into a value of type T, keeping the owning
 * ConfigStore and a type label.
 */
package com.apptimize;

import java.io.InputStream;

/**
 * Reads the body of a response of the store. Subclasses name the request's source and identity.
 */
abstract class ResponseReader<T> {
    final ConfigStore owner;
    protected String source;
    protected String identityHash;
    protected String type;

    ResponseReader(ConfigStore owner, String type) {
        this.owner = owner;
        this.type = type;
    }

    /**
     * May throw any exception, so callers must handle parse and I/O failures.
     */
    abstract T readString(InputStream input) throws Exception;
}
