/*
 * Subclasses supply only the id; no state is kept here.
 */
package com.apptimize;

/**
 * Outer of IdTreeSet: a user's identity, whose id seeds the set. Nothing in the library builds one.
 */
abstract class UserIdentity {
    abstract String getId();
}
