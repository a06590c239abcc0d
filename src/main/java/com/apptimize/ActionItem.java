/*
 * Represents one variant of a test as an immutable record that round-trips through JSON. fromJson
 * reads each field under the KEYS entry at that field's position and supplies defaults for missing
 * fields, and toJson writes the fields back under the same positions. In visitor traversals it is
 * a leaf: it hands itself to the visitor and reports no children.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A variant of a test: the test's and the variant's ids and names, its phase and cycle, and the values it sets. */
public class ActionItem implements ItemContainer {
    /**
     * Field names by position: fromJson and toJson read and write each field under the same index,
     * so changing an entry or the order changes the JSON format in both directions.
     */
    private static final String[] KEYS = {"", "", "", "", "", "", "", "", "", ""};

    private final Long testId;
    private final String experimentName;
    private final Long variantId;
    private final String variantName;
    private final String variantCode;
    private final int cycle;
    private final int phase;
    private final Long endTime;
    private final List<Flags> values;

    public ActionItem(Long testId, String experimentName, Long variantId, String variantName, String variantCode,
            int cycle, int phase, Long endTime, List<Flags> values) {
        this.testId = testId;
        this.experimentName = experimentName;
        this.variantId = variantId;
        this.variantName = variantName;
        this.variantCode = variantCode;
        this.cycle = cycle;
        this.phase = phase;
        this.endTime = endTime;
        // The list is copied before it is wrapped, so later changes to the caller's list do not
        // show through getValues.
        this.values = Collections.unmodifiableList(new ArrayList<Flags>(values));
    }

    public static ActionItem fromJson(JSONObject json, ClientConfig environment) throws JSONException {
        // -1 marks a missing end time and becomes null, and toJson then leaves the key out, so an
        // item without an end time round-trips unchanged; a stored end of -1 also reads back as
        // null.
        long end = json.optLong(KEYS[7], -1);
        JSONArray values = json.optJSONArray(KEYS[8]);
        // optLong and optInt give 0 for a missing id or cycle; a missing name or code gives null,
        // a missing phase gives -1, and a missing value array gives an empty list.
        return new ActionItem(json.optLong(KEYS[0]), json.optString(KEYS[1], null), json.optLong(KEYS[2]),
                json.optString(KEYS[3], null), json.optString(KEYS[4], null), json.optInt(KEYS[5]),
                json.optInt(KEYS[6], -1), end == -1 ? null : end,
                values == null ? Collections.<Flags>emptyList() : Flags.fromJson(values));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEYS[0], testId);
        json.put(KEYS[1], experimentName);
        json.put(KEYS[2], variantId);
        json.put(KEYS[3], variantName);
        json.put(KEYS[4], variantCode);
        json.put(KEYS[5], cycle);
        json.put(KEYS[6], phase);
        if (endTime != null) {
            json.put(KEYS[7], endTime.longValue());
        }
        json.put(KEYS[8], Flags.toJsonArray(values));
        return json;
    }

    public Long getTestId() {
        return testId;
    }

    public String getExperimentName() {
        return experimentName;
    }

    public Long getVariantId() {
        return variantId;
    }

    public String getVariantName() {
        return variantName;
    }

    public String getVariantCode() {
        return variantCode;
    }

    public int getCycle() {
        return cycle;
    }

    /** The participation phase, -1 when the test counts none. */
    public int getPhase() {
        return phase;
    }

    public Long getEndTime() {
        return endTime;
    }

    public List<Flags> getValues() {
        return values;
    }

    @Override
    public boolean accept(Visitor visitor) {
        // The visitor's answer becomes this item's accept result.
        return visitor.visit(this);
    }

    @Override
    public List<ItemContainer> getChildren() {
        return Collections.emptyList();
    }
}
