/*
 * Builds one JSON body from the pending events, the two attribute maps and two version numbers,
 * then tries each endpoint in list order until one answers with a 2xx status. Uploads are timed
 * through a scheduled executor: scheduleUpload waits ten seconds and leaves a pending run alone,
 * so events arriving meanwhile share one upload, while uploadSoon replaces any pending run with an
 * immediate one. register must come before anything is scheduled, and shutdown stops all further
 * scheduling. The scheduling methods lock this object; post reads no fields and works only on its
 * arguments.
 */
package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The upload of the results to the results server: schedules the manager's upload and
 * posts the pending events, with the attributes and the results' version, to the first endpoint of the metadata
 * that takes them (a 2xx answer). The endpoints come only from the downloaded metadata.
 */
class ResultsPoster {
    static final String TAG = ResultsPoster.class.getSimpleName();
    /**
     * 10 000 ms, so that events arriving within ten seconds of the first one go out in the same
     * upload.
     */
    static final long UPLOAD_DELAY_MS = 10000L;
    /**
     * Applied to both connect and read, so one endpoint can hold a post for about a minute of
     * waiting before the next is tried.
     */
    static final int TIMEOUT_MS = 30000;

    // The body's own field names (the upload's JSON format).
    static final String EVENTS = "events";
    static final String CUSTOM_ATTRIBUTES = "customAttributes";
    static final String USER_ATTRIBUTES = "userAttributes";
    static final String LAST_VERSION = "lastVersion";
    static final String VERSION = "version";

    private final ScheduledExecutorService scheduler;
    /**
     * Null until register; while it is null nothing is scheduled.
     */
    private ExperimentManager manager;
    /**
     * The latest future from the scheduler; null before the first schedule and after shutdown.
     */
    private ScheduledFuture<?> scheduled;
    /**
     * Only shutdown sets it, and nothing clears it, so a shut-down poster cannot be restarted.
     */
    private boolean shutdown;

    ResultsPoster(ScheduledExecutorService scheduler) {
        this.scheduler = scheduler;
    }

    synchronized void register(ExperimentManager manager) {
        this.manager = manager;
    }

    /** After an event: upload a while later, together with what comes in meanwhile. */
    synchronized void scheduleUpload() {
        schedule(UPLOAD_DELAY_MS);
    }

    /** Results wait from an earlier run: upload now. */
    synchronized void uploadSoon() {
        schedule(0L);
    }

    synchronized void shutdown() {
        shutdown = true;
        if (scheduled != null) {
            scheduled.cancel(false);
            scheduled = null;
        }
    }

    private void schedule(long delayMs) {
        // Worked case: a 10 000 ms request while a run is still pending returns here and keeps the
        // earlier timer; a 0 ms request never takes this branch, so uploadSoon always replaces the
        // pending run.
        if (shutdown || manager == null || (scheduled != null && !scheduled.isDone() && delayMs != 0L)) {
            return;
        }
        // cancel(false) lets a run that is already executing finish; only a run not yet started is
        // dropped.
        if (scheduled != null) {
            scheduled.cancel(false);
        }
        // The manager is captured now, so a later register does not redirect an upload that is
        // already scheduled.
        final ExperimentManager target = manager;
        scheduled = scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                // Any exception from uploadResults is caught and logged under this class's tag
                // instead of being held unseen in the future.
                SafeRunner.run(TAG, new Runnable() {
                    @Override
                    public void run() {
                        target.uploadResults();
                    }
                });
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    /** Posts to each endpoint in turn; returns the connection that answered 2xx, or null if none did. */
    HttpURLConnection post(List endpoints, MetaMetaDataVersion latentState, PreviousResults previousResults,
            Map customAttributes, Map userAttributes, long lastVersion, List<JSONObject> events, CachedState state) {
        byte[] body;
        try {
            JSONObject json = new JSONObject();
            json.put(EVENTS, new JSONArray(events));
            // org.json's put with a null value removes the key, so a null attribute map leaves its
            // field out of the body.
            json.put(CUSTOM_ATTRIBUTES, customAttributes == null ? null : new JSONObject(customAttributes));
            json.put(USER_ATTRIBUTES, userAttributes == null ? null : new JSONObject(userAttributes));
            json.put(LAST_VERSION, lastVersion);
            // Worked case: lastVersion 7 with results at time 9 sends lastVersion 7 and version 9;
            // with no results it sends 7 and 7.
            json.put(VERSION, previousResults == null ? lastVersion : previousResults.getTime());
            // Encoded once, before the loop, so every endpoint receives identical bytes; a failure
            // here returns null before any connection is opened.
            body = json.toString().getBytes("UTF-8");
        } catch (JSONException | IOException e) {
            ApptimizeLogger.error(TAG, String.valueOf(e), e);
            return null;
        }
        for (Object endpoint : endpoints) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(String.valueOf(endpoint)).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // A fixed length lets the body stream without buffering and sets Content-Length to
                // the UTF-8 byte count, not the character count.
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
                // Reading the status completes the request; a non-2xx code falls through to
                // disconnect and the next endpoint.
                int status = connection.getResponseCode();
                if (status >= 200 && status < 300) {
                    // Returned still open so the caller can read the answer; it is not
                    // disconnected here.
                    return connection;
                }
                ApptimizeLogger.warning(TAG, endpoint + " " + status);
            } catch (IOException e) {
                ApptimizeLogger.error(TAG, String.valueOf(endpoint), e);
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Also reached with an empty endpoint list, so null means only that no endpoint took the
        // body.
        return null;
    }
}
