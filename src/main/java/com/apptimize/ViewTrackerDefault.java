/*
 * Builds a pair visitor whose second element is a view handler bound to this instance. null is
 * passed to super first, because this cannot be referenced before the super constructor returns.
 */
package com.apptimize;

public class ViewTrackerDefault extends PairVisitor {
    public ViewTrackerDefault(Visitor visitor) {
        super(visitor, null);
        second = new ViewHandler(this);
    }
}
