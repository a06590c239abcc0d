/*
 * Holds the inputs that targeting reads and merges them on demand into one flat key-value view.
 * Every contains, getValue or getPlaceholders call rebuilds that view in a new HashMap: the data
 * store's attributes go in first, then device info, added attributes, feature flags, system
 * metadata and metadata, so a later source wins on a shared key. The with* methods return shallow
 * copies that share every map and the store by reference, so only the one changed field differs.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * What targeting is evaluated against: the app's data, the attribute map (custom, user and system attributes),
 * feature flags, device attributes and the settings, plus what processing adds (sample id, attributes, priority,
 * sequence number). Immutable: each with* returns a copy.
 */
public class ExperimentContext implements Attributes {
    private final AttributeStore dataStore;
    private final Map<String, Object> metadata;
    private final Map<String, Object> systemMetadata;
    private final Map<String, Boolean> featureFlags;
    private final Map<String, Set<String>> deviceInfo;
    private final Defaults defaults;
    private final int ttl;
    private Object sampleId;
    private Map<String, Set<String>> attributes;
    /**
     * -1 marks a priority or sequence number that no with* call has set; the constructor never
     * assigns these, so a fresh context reports -1.
     */
    private int priority = -1;
    private int sequenceNumber = -1;

    public ExperimentContext(AttributeStore dataStore, Map<String, Object> metadata, Map<String, Object> systemMetadata,
            Map<String, Boolean> featureFlags, Map<String, Set<String>> deviceInfo, Defaults defaults, int ttl) {
        this.dataStore = dataStore;
        this.metadata = metadata;
        this.systemMetadata = systemMetadata;
        this.featureFlags = featureFlags;
        this.deviceInfo = deviceInfo;
        this.defaults = defaults;
        this.ttl = ttl;
        // Starts as an empty map, not null, and withAttributes keeps that by turning a null
        // argument into an empty map.
        this.attributes = Collections.emptyMap();
    }

    /**
     * Passes the same store and map references to the new instance and copies the four processing
     * fields, so each with* call changes exactly one of them.
     */
    private ExperimentContext copy() {
        ExperimentContext copy = new ExperimentContext(dataStore, metadata, systemMetadata, featureFlags, deviceInfo,
                defaults, ttl);
        copy.sampleId = sampleId;
        copy.attributes = attributes;
        copy.priority = priority;
        copy.sequenceNumber = sequenceNumber;
        return copy;
    }

    public ExperimentContext withSampleId(Object sampleId) {
        ExperimentContext copy = copy();
        copy.sampleId = sampleId;
        return copy;
    }

    public ExperimentContext withAttributes(Map<String, Set<String>> attributes) {
        ExperimentContext copy = copy();
        copy.attributes = attributes == null ? Collections.<String, Set<String>>emptyMap() : attributes;
        return copy;
    }

    public ExperimentContext withPriority(int priority) {
        ExperimentContext copy = copy();
        copy.priority = priority;
        return copy;
    }

    public ExperimentContext withSequenceNumber(int sequenceNumber) {
        ExperimentContext copy = copy();
        copy.sequenceNumber = sequenceNumber;
        return copy;
    }

    /** All the values a condition may name, later sources over earlier ones. */
    private Map<String, Object> values() {
        // Example: if a feature flag and the metadata both hold key k, the flag's value is put
        // first and the metadata's value overwrites it, so getValue(k) returns the metadata's
        // value.
        Map<String, Object> all = new HashMap<String, Object>();
        if (dataStore != null) {
            all.putAll(dataStore.getAttributes());
        }
        putAll(all, deviceInfo);
        putAll(all, attributes);
        putAll(all, featureFlags);
        putAll(all, systemMetadata);
        putAll(all, metadata);
        return all;
    }

    private static void putAll(Map<String, Object> all, Map<String, ?> source) {
        if (source != null) {
            all.putAll(source);
        }
    }

    public Attributes getAttributes() {
        return this;
    }

    @Override
    public boolean contains(String key) {
        // Builds the full merged map on every call; containsKey reports a key even when its merged
        // value is null, a case getValue cannot tell apart from absence.
        return values().containsKey(key);
    }

    @Override
    public Object getValue(String key) {
        return values().get(key);
    }

    /** The values that fill a url template's or a text template's placeholders. */
    public Map<String, Object> getPlaceholders() {
        // Returns the merged HashMap itself, a fresh one per call, so a caller can change it
        // without affecting the context.
        return values();
    }

    public ExperimentContext getConfig() {
        return this;
    }

    /** The urls of the data kept under keys: the app's data handed in at the start. */
    public Map<String, Object> getUrls() {
        // Unlike values(), this is whatever the store's getAttributes returns, with no other
        // source merged in.
        return dataStore == null ? Collections.<String, Object>emptyMap() : dataStore.getAttributes();
    }

    public int getTtl() {
        return ttl;
    }

    public Object getSampleId() {
        return sampleId;
    }

    public Defaults getDefaults() {
        return defaults;
    }

    public int getPriority() {
        return priority;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }
}
