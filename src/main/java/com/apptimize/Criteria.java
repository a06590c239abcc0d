/*
 * Wraps the Flags parsed from a JSON array; a null array gives an empty list instead of being
 * parsed.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;

/** The values a format-3 segment or settings node depends on. */
class Criteria {
    final Collection<Flags> flags;

    Criteria(List<Flags> flags) {
        this.flags = flags;
    }

    static Criteria fromJson(JSONArray json) {
        return new Criteria(json == null ? new ArrayList<Flags>() : Flags.fromJson(json));
    }
}
