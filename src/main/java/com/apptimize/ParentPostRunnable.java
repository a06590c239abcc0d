/*
 * Builds the pairing URL from the store's metadata URL, the path constant and the current pairing
 * token, fetches it at once, and sets the manager's started flag from the outcome: true on
 * success, false on failure, cancellation or expiry. The body is read as UTF-8 text and passed
 * through the identity parser unchanged.
 */
package com.apptimize;

import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * The pairing call: asks the metadata server, through the store, whether the stored pairing token was entered on the
 * dashboard. An answer of OK starts the pairing; the call's path is a hidden string.
 */
class ParentPostRunnable implements Runnable {
    private static final String PAIRING_PATH = "";
    final ParentPostTask task;

    ParentPostRunnable(ParentPostTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        final DevicePairingManager manager = task.manager;
        ConfigStore store = manager.settings;
        // The token is read when the task runs, not when it is built, so a token changed in
        // between is the one that gets sent.
        String url = store.metadataUrl() + PAIRING_PATH + manager.pairingToken.get();
        ResponseReader<String> reader = new ResponseReader<String>(store, PAIRING_PATH) {
            @Override
            String readString(InputStream input) {
                // Decoding as UTF-8 explicitly keeps the text independent of the device's default
                // charset.
                return new String(CryptoUtils.readStream(input), java.nio.charset.StandardCharsets.UTF_8);
            }
        };
        store.fetchNow(url, null, reader, body -> body, new HttpResponseListener<String>() {
            @Override
            public void onSuccess(String result, HttpURLConnection connection) {
                // The body's content is not checked; any successful response sets started.
                manager.started.set(true);
            }

            @Override
            public void onFailure(HttpURLConnection connection) {
                manager.started.set(false);
            }

            @Override
            public void onCancelled() {
                manager.started.set(false);
            }

            @Override
            public void onExpired() {
                manager.started.set(false);
            }
        });
    }
}
