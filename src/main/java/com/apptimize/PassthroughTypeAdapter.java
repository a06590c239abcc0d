/*
 * A TypedStack for Enrollment, built with Enrollment.class and null, whose convert returns each
 * value unchanged.
 */
package com.apptimize;

class PassthroughTypeAdapter extends TypedStack<Enrollment, Enrollment> {
    public PassthroughTypeAdapter() {
        super(Enrollment.class, null);
    }

    @Override
    protected Enrollment convert(Enrollment value) {
        return value;
    }
}
