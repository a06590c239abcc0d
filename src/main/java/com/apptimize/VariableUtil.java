/*
 * Thin static forwarders to a variable's type and value; the registry groups by the type.
 */
package com.apptimize;

final class VariableUtil {
    private VariableUtil() {
    }

    static String getTypeName(ApptimizeVar variable) {
        return variable.type();
    }

    static Object getValue(ApptimizeVar variable) {
        return variable.value();
    }
}
