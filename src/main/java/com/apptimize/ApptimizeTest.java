/*
 * Declares only baseline as abstract, so every subclass must implement at least that method.
 */
package com.apptimize;

/**
 * A code-block test: the app writes one public method per variant, named as the variant; baseline() runs when the
 * user is in no variant of the test.
 */
public abstract class ApptimizeTest {
    public abstract void baseline();
}
