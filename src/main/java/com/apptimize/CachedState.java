/*
 * Snapshots one processed state. Each collection is copied and wrapped unmodifiable at
 * construction, so later edits to the caller's maps, sets or list do not reach it. getItems looks
 * variant ids up in the record's metadata when that metadata is an ExperimentConfig. diff compares
 * the test ids and variants of two snapshots and reports the tests left and entered to a callback.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One processed state: the record it came from, the values of the tests the user is in, the other values,
 * variable name to variant id, the variant ids, the keys whose data is needed and the flags.
 */
public class CachedState {
    private final MetaMetaDataVersion record;
    private final Map<String, Bucket> values;
    private final Map<String, Bucket> variables;
    private final Map<String, Long> testKeys;
    private final Set<Long> testIds;
    private final Set<String> keys;
    private final List<Flags> flags;

    public CachedState(MetaMetaDataVersion record, Map<String, ? extends Bucket> values,
            Map<String, ? extends Bucket> variables,
            Map<String, Long> testKeys, Set<Long> testIds, Set<String> keys, List<Flags> flags) {
        this.record = record;
        this.values = Collections.unmodifiableMap(new HashMap<String, Bucket>(values));
        this.variables = Collections.unmodifiableMap(new HashMap<String, Bucket>(variables));
        this.testKeys = Collections.unmodifiableMap(new HashMap<String, Long>(testKeys));
        this.testIds = Collections.unmodifiableSet(new HashSet<Long>(testIds));
        this.keys = Collections.unmodifiableSet(new HashSet<String>(keys));
        this.flags = Collections.unmodifiableList(new ArrayList<Flags>(flags));
    }

    public MetaMetaDataVersion getRecord() {
        return record;
    }

    public Map<String, Bucket> getValues() {
        return values;
    }

    public Map<String, Bucket> getVariables() {
        return variables;
    }

    public Map<String, Long> getTestKeys() {
        return testKeys;
    }

    public Set<Long> getTestIds() {
        return testIds;
    }

    public Set<String> getKeys() {
        return keys;
    }

    public List<Flags> getFlags() {
        return flags;
    }

    /** The variants of the given variant ids in this state's metadata. */
    public List<ActionItem> getItems(Set<Long> ids) {
        // Ids with no variant found are skipped, so the list can be shorter than the set. With no
        // record, or metadata of another type, the list is empty.
        List<ActionItem> items = new ArrayList<ActionItem>();
        MetaData metaData = record == null ? null : record.getMetaData();
        if (metaData instanceof ExperimentConfig) {
            for (Long id : ids) {
                ActionItem item = ((ExperimentConfig) metaData).findVariantForTime(id);
                if (item != null) {
                    items.add(item);
                }
            }
        }
        return items;
    }

    /**
     * Gives the first variant found for one id, or null when none is found.
     */
    private ActionItem getItem(Long id) {
        List<ActionItem> items = getItems(Collections.singleton(id));
        return items.isEmpty() ? null : items.get(0);
    }

    /** Tells the callback which tests the change from one state to the other leaves and which it enters. */
    public static void diff(CachedState from, CachedState to, EnrollmentDiffCallback callback) {
        // A null state counts as being in no tests. So diff(null, s) reports every test of s as
        // entered, and diff(s, null) reports every test of s as left.
        Set<Long> before = from == null ? Collections.<Long>emptySet() : from.getTestIds();
        Set<Long> after = to == null ? Collections.<Long>emptySet() : to.getTestIds();
        for (Long id : before) {
            ActionItem old = from.getItem(id);
            ActionItem now = after.contains(id) ? to.getItem(id) : null;
            // A test that is left, or kept under another variant id, is reported with its old
            // item. Example: before {1, 2}, after {2, 3}, with test 2 on the same variant: 1 is
            // unenrolled, 3 is enrolled and 2 is not reported.
            if (old != null && (now == null || !sameVariant(old, now))) {
                callback.unenrolled(old);
            }
        }
        // Runs after every unenrollment. So when a test changes variant, the callback sees the old
        // variant left before the new one is entered.
        for (Long id : after) {
            ActionItem old = before.contains(id) ? from.getItem(id) : null;
            ActionItem now = to.getItem(id);
            // Reported with the new item when the test is new, or when its variant id differs from
            // the old one.
            if (now != null && (old == null || !sameVariant(old, now))) {
                callback.enrolled(now);
            }
        }
    }

    private static boolean sameVariant(ActionItem a, ActionItem b) {
        // Compares variant ids in a null-safe way; two null ids count as the same variant.
        return a.getVariantId() == null ? b.getVariantId() == null : a.getVariantId().equals(b.getVariantId());
    }
}
