/*
 * Variables are grouped under the type name VariableUtil reports, with types in first-registration
 * order. Both methods lock the class, and getAll copies each list so callers can iterate without
 * holding the lock.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The variables the app has declared, by type name.
 */
final class VariableRegistry {
    private static final Map<String, List<ApptimizeVar>> variables = new LinkedHashMap<String, List<ApptimizeVar>>();

    private VariableRegistry() {
    }

    static synchronized void register(ApptimizeVar variable) {
        String type = VariableUtil.getTypeName(variable);
        List<ApptimizeVar> ofType = variables.get(type);
        if (ofType == null) {
            ofType = new ArrayList<ApptimizeVar>();
            variables.put(type, ofType);
        }
        // There is no duplicate check, so registering the same variable twice lists it twice.
        ofType.add(variable);
    }

    static synchronized Map<String, List<ApptimizeVar>> getAll() {
        Map<String, List<ApptimizeVar>> copy = new LinkedHashMap<String, List<ApptimizeVar>>();
        for (Map.Entry<String, List<ApptimizeVar>> entry : variables.entrySet()) {
            copy.put(entry.getKey(), new ArrayList<ApptimizeVar>(entry.getValue()));
        }
        return copy;
    }
}
