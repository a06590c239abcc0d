/*
 * Holds at most one SocketConnection at a time, with connection state guarded by the sender's
 * monitor. start sets running and connects, and stop clears running and closes. The connection's
 * CallbackForwarder reports back through complete, which marks the link ready, through handleText
 * and handleBytes, which parse JSON for the listener, and through fail, which closes and, while
 * running, schedules reconnect after a fixed delay. send writes only while the link is ready;
 * otherwise it logs and drops the message.
 */
package com.apptimize;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the live link to the dashboard open while it runs: connects, reconnects after a drop, sends messages when the
 * link is up and hands what arrives to the {@link MessageListener}.
 */
class MessageSender {
    static final String TAG = MessageSender.class.getSimpleName();
    static final long RECONNECT_DELAY_MS = 5000L;

    final String deviceId;
    final SdkSettings settings;
    final MessageListener listener;
    final ClientConfig clientConfig;
    private SocketConnection connection;
    /**
     * Whether the sender should keep a link open; read and written only under the monitor.
     */
    private boolean running;
    /**
     * Set by complete once the link is up and cleared by close; volatile so isReady and complete
     * need no lock.
     */
    private volatile boolean ready;

    MessageSender(String deviceId, SdkSettings settings, MessageListener listener, ClientConfig clientConfig) {
        this.deviceId = deviceId;
        this.settings = settings;
        this.listener = listener;
        this.clientConfig = clientConfig;
    }

    synchronized void start() {
        // A second start is ignored, so repeated calls don't open extra connections.
        if (running) {
            return;
        }
        running = true;
        connect();
    }

    synchronized void stop() {
        running = false;
        close();
    }

    /** Drops the link; a running sender connects again. */
    synchronized void reset() {
        close();
        if (running) {
            connect();
        }
    }

    private synchronized void connect() {
        // Each connection gets its own CallbackForwarder, which fail later compares with
        // connection.listener to tell a current link from a stale one.
        connection = new SocketConnection(getEndpoint(), new CallbackForwarder(this));
        connection.open();
    }

    synchronized void close() {
        ready = false;
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    void send(JSONObject message) {
        SocketConnection current;
        synchronized (this) {
            // The connection is picked under the lock, but the text is written outside it, so
            // sendText doesn't hold the monitor while connect, close or fail wait.
            current = ready ? connection : null;
        }
        if (current == null) {
            ApptimizeLogger.debug(TAG, "not connected");
            return;
        }
        current.sendText(message.toString());
    }

    boolean isReady() {
        return ready;
    }

    String getEndpoint() {
        String endpoint = settings.getEndpoint();
        // The endpoint from settings wins, and DeviceInfo's default is used only when settings
        // return null.
        return endpoint != null ? endpoint : DeviceInfo.defaultEndpoint();
    }

    void complete() {
        ready = true;
    }

    void handleText(String text) {
        try {
            listener.onMessage(new JSONObject(text));
        } catch (JSONException e) {
            ApptimizeLogger.debug(TAG, text, e);
        }
    }

    void handleBytes(byte[] data) {
        handleText(new String(data, StandardCharsets.UTF_8));
    }

    /** The link closed: a running sender connects again after a while (a link already replaced is let go). */
    synchronized void fail(SocketConnection.Callback callback, String message) {
        ApptimizeLogger.debug(TAG, message);
        // When no connection is held at all, the check passes and a running sender still schedules
        // a reconnect.
        if (connection != null && connection.listener != callback) {
            return;
        }
        close();
        if (running) {
            Scheduling.scheduler.schedule(this::reconnect, RECONNECT_DELAY_MS, TimeUnit.MILLISECONDS);
        }
    }

    private synchronized void reconnect() {
        // Between scheduling and this call, stop or another connect may have run, so connecting
        // only when running and no link is held prevents a second connection.
        if (running && connection == null) {
            connect();
        }
    }

    void handleException(Exception error) {
        ApptimizeLogger.debug(TAG, String.valueOf(error), error);
    }
}
