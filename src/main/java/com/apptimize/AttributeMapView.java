package com.apptimize;

import java.util.Map;
import java.util.Set;

/**
 * Class used to provide access to attribute registry.
 *
 */
public class AttributeMapView {
    final AttributeRegistry registry;

    /**
     * Constructor for {@link AttributeMapView}.
     * @param registry {@link AttributeRegistry} to access
     */
    public AttributeMapView(AttributeRegistry registry) {
        this.registry = registry;
    }

    /**
     * Get current attribute registry.
     * @return map of names to set of values associated with that name
     */
    public Map<String, Set<String>> getAttributeMap() {
        return registry.getAttributeValues();
    }
}
