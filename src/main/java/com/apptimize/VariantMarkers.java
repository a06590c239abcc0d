/*
 * Markers live in a synchronized, insertion-ordered set, so adding the same marker twice keeps
 * only one.
 */
package com.apptimize;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The markers of the variants the user has run in this session: one per test with the variant's name and one
 * without it.
 */
class VariantMarkers {
    final ExperimentManager manager;
    private final Set<String> markers = Collections.synchronizedSet(new LinkedHashSet<String>());

    VariantMarkers(ExperimentManager manager) {
        this.manager = manager;
    }

    static String markerFor(ApptimizeTestInfo testInfo, boolean withVariant) {
        // For test "checkout" enrolled in variant "B", true gives "checkout:B" and false gives
        // "checkout".
        return withVariant ? testInfo.getTestName() + ":" + testInfo.getEnrolledVariantName() : testInfo.getTestName();
    }

    void reset() {
        markers.clear();
    }

    void addAll(Set<String> variants) {
        markers.addAll(variants);
    }
}
