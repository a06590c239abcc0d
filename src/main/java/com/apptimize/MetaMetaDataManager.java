/*
 * Caches a single MetaMetaDataVersion under one key of a DatabaseManager store, with every public
 * method synchronized on the manager. A persistent manager loads lazily on the first getRecord,
 * and a non-persistent one never touches the store. update replaces the record and commits at
 * once, while reset only clears it in memory until commit runs. Store and JSON failures are logged
 * as warnings, not thrown, so a failed load reads as no record and a failed commit leaves the
 * store as it was before.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the current metadata record, and keeps it in a store (one Environment's key/value table) when it is
 * persistent: read on first use, written on update and commit.
 */
public class MetaMetaDataManager {
    static final String TAG = MetaMetaDataManager.class.getSimpleName();

    private static final String KEY = "";

    private final DatabaseManager database;
    private final ClientConfig context;
    private final boolean persistent;

    private MetaMetaDataVersion record;
    private boolean loaded;

    public MetaMetaDataManager(DatabaseManager database, ClientConfig context, boolean persistent) {
        this.database = database;
        this.context = context;
        this.persistent = persistent;
        // A non-persistent manager counts as already loaded, so getRecord never calls load for it.
        this.loaded = !persistent;
    }

    public synchronized MetaMetaDataVersion getRecord() {
        if (!loaded) {
            // loaded is set before load runs, so a failed load is never retried and the record
            // stays null.
            loaded = true;
            record = load();
        }
        return record;
    }

    public synchronized void update(MetaMetaDataVersion version) {
        // Setting loaded keeps a later first getRecord from overwriting this version with whatever
        // was stored.
        loaded = true;
        record = version;
        commit();
    }

    /** Drops the record; commit() then drops it from the store. */
    public synchronized void reset() {
        loaded = true;
        record = null;
    }

    public synchronized void commit() {
        if (!persistent) {
            return;
        }
        try {
            WriteOps ops = database.getStore().getEventQueue();
            try {
                // A null record, as left by reset, removes the key instead of writing a value.
                if (record == null) {
                    ops.removeKey(KEY);
                } else {
                    ops.putValue(KEY, record.toJson().toString());
                }
                // markSuccessful is reached only when serialization and the write didn't throw,
                // and finish runs in every case.
                ops.markSuccessful();
            } finally {
                ops.finish();
            }
        } catch (JSONException e) {
            ApptimizeLogger.warning(TAG, e.getMessage(), e);
        } catch (RuntimeException e) {
            ApptimizeLogger.warning(TAG, e.getMessage(), e);
        }
    }

    private MetaMetaDataVersion load() {
        try {
            TransactionOps ops = database.getStore().openSession();
            String json;
            try {
                json = ops.queryString(KEY);
            } finally {
                ops.finish();
            }
            // A missing key gives null; stored JSON is rebuilt through fromJson with this
            // manager's ClientConfig.
            return json == null ? null : MetaMetaDataVersion.fromJson(new JSONObject(json), context);
        } catch (JSONException e) {
            ApptimizeLogger.warning(TAG, e.getMessage(), e);
        } catch (SdkException e) {
            ApptimizeLogger.warning(TAG, e.getMessage(), e);
        } catch (RuntimeException e) {
            ApptimizeLogger.warning(TAG, e.getMessage(), e);
        }
        return null;
    }
}
