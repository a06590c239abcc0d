/*
 * Besides the ending pair, it offers a read by key, a read of all entries as JSON objects, a count
 * and a read of one JSON object.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/** A read transaction on the store; finish() ends it, committing only after markSuccessful(). */
interface TransactionOps {
    void markSuccessful();

    void finish();

    String queryString(String key);

    List<JSONObject> queryAll();

    int count();

    JSONObject queryJson();
}
