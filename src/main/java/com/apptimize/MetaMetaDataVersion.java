/*
 * A record with final fields that wraps a MetaData with its session, snapshot and user ids, two
 * timestamps, a set of forced ids, a tag and a processed flag. fromJson and toJson map the fields
 * to entries named by the KEYS table, and a numeric format entry picks which MetaData subclass
 * parses the content. The with methods return changed copies, and getAttributes turns the JSON
 * form into plain maps through Equality.convert.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A metadata as it was received: the session, the snapshot (url hash) and user (etag) it came with, the times,
 * the metadata itself, the forced variant ids, the build tag and whether it was processed.
 */
public class MetaMetaDataVersion {
    /**
     * Entry names by index: 0 to 2 the ids, 3 and 4 the times, 5 the content, 6 the forced ids, 7
     * the tag, 8 processed and 9 the format number; fromJson and toJson must keep the same
     * indices.
     */
    private static final String[] KEYS = {"", "", "", "", "", "", "", "", "", ""};

    private final String sessionId;
    private final String snapshotId;
    private final String userId;
    private final long now;
    private final long offset;
    private final MetaData metaData;
    private final Set<Long> forcedIds;
    private final String tag;
    private final boolean processed;

    public MetaMetaDataVersion(String sessionId, String snapshotId, String userId, long now, long offset,
            MetaData metaData, Set<Long> forcedIds, String tag, boolean processed) {
        this.sessionId = sessionId;
        this.snapshotId = snapshotId;
        this.userId = userId;
        this.now = now;
        this.offset = offset;
        this.metaData = metaData;
        // The set is copied and then wrapped, so later changes to the caller's set don't reach the
        // record and getForcedIds can't be modified; a null set throws NullPointerException.
        this.forcedIds = Collections.unmodifiableSet(new HashSet<Long>(forcedIds));
        this.tag = tag;
        this.processed = processed;
    }

    public static MetaMetaDataVersion fromJson(JSONObject json, ClientConfig context)
            throws JSONException, SdkException {
        // The content entry is required, and getJSONObject throws JSONException when it is absent.
        JSONObject content = json.getJSONObject(KEYS[5]);
        // The format picks the subclass: 4 parses an ExperimentConfig, 3 an ExperimentSpec, and
        // any other number throws SdkException carrying that number.
        int format = json.getInt(KEYS[9]);
        MetaData metaData;
        if (format == 4) {
            metaData = ExperimentConfig.fromJson(content, context);
        } else if (format == 3) {
            metaData = ExperimentSpec.fromJson(content, context);
        } else {
            throw new SdkException(String.valueOf(format));
        }
        Set<Long> ids = new HashSet<Long>();
        // Forced ids are optional, and a missing array gives an empty set.
        JSONArray idsJson = json.optJSONArray(KEYS[6]);
        if (idsJson != null) {
            for (int i = 0; i < idsJson.length(); i++) {
                ids.add(idsJson.getLong(i));
            }
        }
        // Missing string entries read back as null, missing times as 0, and a missing processed
        // flag as false.
        return new MetaMetaDataVersion(json.optString(KEYS[0], null), json.optString(KEYS[1], null),
                json.optString(KEYS[2], null), json.optLong(KEYS[3]), json.optLong(KEYS[4]), metaData, ids,
                json.optString(KEYS[7], null), json.optBoolean(KEYS[8]));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // JSONObject.put with a null value leaves the entry out, and fromJson's optString then
        // reads it back as null.
        json.put(KEYS[0], sessionId);
        json.put(KEYS[1], snapshotId);
        json.put(KEYS[2], userId);
        json.put(KEYS[3], now);
        json.put(KEYS[4], offset);
        json.put(KEYS[5], metaData.toJson());
        JSONArray ids = new JSONArray();
        for (Long id : forcedIds) {
            ids.put(id.longValue());
        }
        json.put(KEYS[6], ids);
        json.put(KEYS[7], tag);
        json.put(KEYS[8], processed);
        // Any MetaData other than ExperimentConfig is written as format 3, so fromJson reads it
        // back as an ExperimentSpec.
        json.put(KEYS[9], metaData instanceof ExperimentConfig ? 4 : 3);
        return json;
    }

    /** The record as plain maps and lists, as it crosses to other processes. */
    public Map<Object, Object> getAttributes() throws JSONException {
        return Equality.convert(toJson());
    }

    public MetaMetaDataVersion withForcedIds(Set<Long> ids) {
        // Keeps every other field, and the new id set is copied as in the constructor.
        return new MetaMetaDataVersion(sessionId, snapshotId, userId, now, offset, metaData, ids, tag, processed);
    }

    public MetaMetaDataVersion withTimes(long now, long offset) {
        return new MetaMetaDataVersion(sessionId, snapshotId, userId, now, offset, metaData, forcedIds, tag,
                processed);
    }

    public MetaData getMetaData() {
        return metaData;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSnapshotId() {
        return snapshotId;
    }

    public String getUserId() {
        return userId;
    }

    public long getNow() {
        return now;
    }

    public long getOffset() {
        return offset;
    }

    public Set<Long> getForcedIds() {
        return forcedIds;
    }

    public String getTag() {
        return tag;
    }

    public boolean isProcessed() {
        return processed;
    }
}
