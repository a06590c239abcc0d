/*
 * Assigns a user to one of an allocation's buckets by hashing, and carries the targeting payloads
 * that sit under it in the visited tree. fromJson and toJson map the seed, the bucket count and
 * the payload array to KEYS[0], KEYS[1] and KEYS[2]. evaluate turns an app key and a user id into
 * a bucket index, and accept and getChildren let a Visitor walk the payloads.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An allocation: it puts each user in one of its buckets, from a hash of its seed, the app key and the user id,
 * and holds the targeting payloads that take ranges of those buckets.
 */
public class ConditionItem implements ItemContainer {
    private static final String[] KEYS = {"", "", ""};

    private final String seed;
    private final int size;
    private final List<TargetingPayload> payloads;

    public ConditionItem(String seed, int size, List<TargetingPayload> payloads) {
        this.seed = seed;
        this.size = size;
        // The caller's list is copied before it is wrapped, so later changes to that list do not
        // reach this allocation.
        this.payloads = Collections.unmodifiableList(new ArrayList<TargetingPayload>(payloads));
    }

    public static ConditionItem fromJson(JSONObject json, ClientConfig environment) throws JSONException {
        List<TargetingPayload> payloads = new ArrayList<TargetingPayload>();
        JSONArray array = json.optJSONArray(KEYS[2]);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                payloads.add(TargetingPayload.fromJson(array.getJSONObject(i), environment));
            }
        }
        // A missing seed becomes null and a missing size becomes 0, and a size of 0 makes evaluate
        // always return null.
        return new ConditionItem(json.optString(KEYS[0], null), json.optInt(KEYS[1]), payloads);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEYS[0], seed);
        json.put(KEYS[1], size);
        JSONArray array = new JSONArray();
        for (TargetingPayload payload : payloads) {
            array.put(payload.toJson());
        }
        json.put(KEYS[2], array);
        return json;
    }

    /** The user's bucket in [0, size), or null when there is no user id or no bucket. */
    public Integer evaluate(String apiKey, String userId) {
        if (userId == null || size <= 0) {
            return null;
        }
        CRC32 crc = new CRC32();
        // String.valueOf turns a null seed or key into the text "null", so hashing still works
        // without them; getBytes uses the platform default charset.
        crc.update(String.valueOf(seed).getBytes());
        crc.update(String.valueOf(apiKey).getBytes());
        crc.update(userId.getBytes());
        // getValue is an unsigned 32-bit value held in a long, so the remainder is never negative:
        // a CRC of 1000 with size 3 gives bucket 1.
        return (int) (crc.getValue() % size);
    }

    @Override
    public boolean accept(Visitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<ItemContainer> getChildren() {
        return Collections.<ItemContainer>unmodifiableList(payloads);
    }
}
