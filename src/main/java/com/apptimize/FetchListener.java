/*
 * Callback pair for one config fetch: the fetched config with its tags, or a failure message.
 */
package com.apptimize;

import java.util.Set;

interface FetchListener {
    void onFetchSuccess(String config, Set<String> tags);

    void onFetchFailure(String message);
}
