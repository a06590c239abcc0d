/*
 * Builds an item from a JSON object through fromJson; its Entries holder keeps the ListEntry items
 * that ListEntry.toJson turns back into an object.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/** One item of a list setting: its named values. */
public class ListValue {
    /** The named values of an item. */
    static class Entries {
        final List<ListEntry> entries;

        Entries(List<ListEntry> entries) {
            this.entries = entries;
        }
    }

    final Entries flags;

    ListValue(Entries flags) {
        this.flags = flags;
    }

    /**
     * One entry per key, in the order json.keys() yields them: {"a":1,"b":"x"} gives a=1 and b=x,
     * and an empty object gives an empty list.
     */
    static ListValue fromJson(JSONObject json) {
        List<ListEntry> entries = new ArrayList<ListEntry>();
        for (Iterator<String> keys = json.keys(); keys.hasNext();) {
            String key = keys.next();
            // opt returns JSONObject.NULL for an explicit JSON null, so that marker, not Java
            // null, becomes the entry's value.
            entries.add(new ListEntry(key, json.opt(key)));
        }
        return new ListValue(new Entries(entries));
    }
}
