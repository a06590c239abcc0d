/*
 * Assembles a Defaults value from eleven settings: four ids, four string lists for features,
 * experiments and variants, an attribute map and two event lists. It starts from a given Defaults,
 * or from Defaults.create() via defaults(). merge overlays another Defaults field by field, and
 * putAttribute adds one attribute entry. build() creates a new Defaults from the current values.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsBuilder {

    private Long userId;
    private Long appId;
    private Long sessionId;
    private Long deviceId;

    private List<String> enabledFeatures;
    private List<String> disabledFeatures;
    private List<String> experimentIds;
    private List<String> variantIds;

    private Map<String, String> attributes;
    private static final String attributeKey = decode("");
    private List<String> trackedEvents;
    private List<String> blockedEvents;

    /**
     * Copies references, not contents, so the lists and the map stay shared with option; option
     * must be non-null because every field is read from it.
     */
    public SettingsBuilder(Defaults option) {
        this.userId = option.userId;
        this.appId = option.appId;
        this.sessionId = option.sessionId;
        this.deviceId = option.deviceId;
        this.enabledFeatures = option.enabledFeatures;
        this.disabledFeatures = option.disabledFeatures;
        this.experimentIds = option.experimentIds;
        this.variantIds = option.variantIds;
        this.attributes = option.attributes;
        this.trackedEvents = option.trackedEvents;
        this.blockedEvents = option.blockedEvents;
    }

    public static SettingsBuilder defaults() {
        return new SettingsBuilder(Defaults.create());
    }

    /**
     * Only the non-null fields of resolved replace current values. For example, a resolved with
     * only appId = 5 changes appId alone. A null resolved returns this unchanged.
     */
    public SettingsBuilder merge(Defaults resolved) {
        if (resolved == null) {
            return this;
        }
        if (resolved.userId != null) userId = resolved.userId;
        if (resolved.appId != null) appId = resolved.appId;
        if (resolved.sessionId != null) sessionId = resolved.sessionId;
        if (resolved.deviceId != null) deviceId = resolved.deviceId;
        if (resolved.enabledFeatures != null) enabledFeatures = resolved.enabledFeatures;
        if (resolved.disabledFeatures != null) disabledFeatures = resolved.disabledFeatures;
        if (resolved.experimentIds != null) experimentIds = resolved.experimentIds;
        if (resolved.variantIds != null) variantIds = resolved.variantIds;
        if (resolved.attributes != null) attributes = resolved.attributes;
        if (resolved.trackedEvents != null) trackedEvents = resolved.trackedEvents;
        if (resolved.blockedEvents != null) blockedEvents = resolved.blockedEvents;
        return this;
    }

    public SettingsBuilder putAttribute(String id) {
        if (id != null) {
            // Copying into a new HashMap leaves the map shared with the source Defaults untouched.
            // this.attributes must not be null here, because the HashMap copy constructor throws
            // NullPointerException on null.
            final Map attributes = new HashMap(this.attributes);
            attributes.put(attributeKey, id);
            this.attributes = attributes;
        }
        return this;
    }

    /**
     * Arguments follow the constructor's field order, and the lists and map are passed as the
     * references this builder holds.
     */
    public Defaults build() {
        return new Defaults(userId, appId, sessionId, deviceId, enabledFeatures, disabledFeatures, experimentIds, variantIds, attributes, trackedEvents, blockedEvents);
    }

    /** XORs each character with a five-value repeating key. */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 27;
                    break;
                case 1:
                    key = 67;
                    break;
                case 2:
                    key = 126;
                    break;
                case 3:
                    key = 62;
                    break;
                default:
                    key = 26;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern() lets equal decoded strings share one pooled instance.
        return new String(chars).intern();
    }
}
