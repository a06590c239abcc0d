/*
 * Rejects the whole list if any item is not a ViewChange, or has a null or empty path, or a null
 * property. An empty list passes.
 */
package com.apptimize;

import java.util.List;

/**
 * Checks a list of visual changes before it is applied: each names a view path and a property.
 */
class ChangeValidator {
    boolean validate(List<?> items) {
        for (Object item : items) {
            if (!(item instanceof ViewChange)) {
                return false;
            }
            ViewChange change = (ViewChange) item;
            if (change.path == null || change.path.isEmpty() || change.property == null) {
                return false;
            }
        }
        return true;
    }
}
