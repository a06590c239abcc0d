/*
 * A holder for one Criteria, read directly through its package-private field.
 */
package com.apptimize;

/** A node of a NodeSettings: the values its condition depends on. */
public class SettingsNode {
    final Criteria condition;

    SettingsNode(Criteria condition) {
        this.condition = condition;
    }
}
