/*
 * A RuntimeException that carries only a message and no cause.
 */
package com.apptimize;

/** Metadata that breaks a rule of its format (thrown undeclared by the fromJson methods). */
public class ConfigException extends RuntimeException {
    public ConfigException(String message) {
        super(message);
    }
}
