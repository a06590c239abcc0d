/*
 * Keeps a ledger of ids and per-id timestamps and exposes an Adler-32 checksum over it as the
 * Clock timestamp. A dispatcher drives state updates, with a ChecksumListener built on this
 * tracker registered to receive them. When the ledger accepts a change, the change is sent to a
 * bridge along with the recomputed checksum. Ledger reads and writes run under the instance lock,
 * so each checksum matches the ledger it was taken from.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;
import java.util.zip.Adler32;

public class ChecksumTracker implements Clock {
    static final String TAG = ChecksumTracker.class.getSimpleName();
    private static final String[] STRINGS;
    ChecksumLedger ledger = new ChecksumLedger();
    private ChecksumDispatcher dispatcher;
    private ComponentBridge bridge;
    private ClientConfig config;

    // The string table is stored XOR-encoded and decoded once at class load.
    static {
        String[] values = {"", "", "", "", ""};
        int[] key = {127, 38, 109, 104, 82};
        for (int index = 0; index < values.length; index++) {
            char[] chars = values[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                chars[position] = (char) (chars[position] ^ key[position % key.length]);
            }
            values[index] = new String(chars).intern();
        }
        STRINGS = values;
    }

    /**
     * Creates the dispatcher, registers the listener, builds the bridge on the config's scheduler
     * and finally starts the dispatcher. A reflection failure is logged, and construction still
     * goes on to start().
     */
    public ChecksumTracker(DatabaseManager databaseManager, ClientConfig config) {
        this.config = config;
        dispatcher = new ChecksumDispatcher(this, databaseManager, config);
        dispatcher.register(ChecksumDispatcher.STATE_UPDATE, new ChecksumListener(this));
        try {
            bridge = new BridgeBuilder(this).register(STRINGS[1], ChecksumTracker.class.getDeclaredMethod("", Set.class, Long.TYPE))
                    .register(STRINGS[2], ChecksumTracker.class.getDeclaredMethod("", Long.TYPE, Long.TYPE, Long.TYPE)).build(config.getScheduler());
        } catch (NoSuchMethodException error) {
            ApptimizeLogger.error(TAG, STRINGS[0], error);
        }
        start();
    }

    @Override
    public synchronized long getTimestamp() {
        // The entry map is folded in before the id set; swapping that order changes every checksum
        // produced.
        Adler32 adler32 = new Adler32();
        CryptoUtils.updateChecksum(adler32, CryptoUtils.mapChecksum(ledger.getEntries()));
        CryptoUtils.updateChecksum(adler32, CryptoUtils.checksum(ledger.getIds()));
        return adler32.getValue();
    }

    @Override
    public void stop() {
        config.getScheduler().clear();
        dispatcher.stop();
    }

    @Override
    public void reset() {
        // Pending scheduled work is cleared before the current checksum is pushed to the bridge.
        config.getScheduler().clear();
        bridge.updateChecksum(getTimestamp());
    }

    @Override
    public synchronized void start() {
        dispatcher.start();
    }

    protected synchronized void applyState(final StateUpdate update) {
        Set<Long> ids;
        if (update == null) {
            ids = null;
        } else {
            ids = update.getIds();
        }
        // A null update reaches the ledger as a null id set, stamped with the tracker's current
        // time.
        recordIds(ids, config.getTracker().now());
    }

    private synchronized void recordIds(Set<Long> ids, long time) {
        // The bridge is told only when the ledger returns true, and the checksum it receives
        // already includes the change.
        if (ledger.recordIds(ids, time)) {
            bridge.record(STRINGS[3], getTimestamp(), ids, time);
        }
    }

    protected synchronized boolean checkTimestamps(long id, long time) {
        return tryRecord(id, time, config.getTracker().now());
    }

    private synchronized boolean tryRecord(long eid, long timestamp, long now) {
        boolean success = ledger.record(eid, timestamp, now);
        if (success) {
            bridge.record(STRINGS[4], getTimestamp(), eid, timestamp, now);
        }

        return success;
    }

    protected synchronized boolean contains(long eid) {
        return ledger.contains(eid);
    }

    protected synchronized Map<Long, Long> getEntries() {
        return ledger.getEntries();
    }
}
