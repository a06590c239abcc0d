/*
 * Coordinates experiment state across the app's processes over Android Messenger. Other processes
 * register a reply Messenger under their pid, and this object broadcasts updates to them, replays
 * cached bundles to processes that register later, grants a single-owner lock, and can tell every
 * registered process to stop. getMessenger lazily starts a LooperThread and binds a LooperHandler
 * for this object to that thread's looper. dispatchMessage and recordEvent share pidsByName:
 * dispatchMessage records which pids reported a value for a name and warns once on a remote/local
 * mismatch, and recordEvent notifies the other processes and then clears that record. Every send
 * goes through sendSafely, and broadcasts first drop pids that are no longer running.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ProcessMessenger extends MessengerBridge
{
    static final String logTag;
    /**
     * Table filled by the static block and read by fixed index for bundle keys, log messages and
     * the system service name.
     */
    private static final String[] strings;
    
    private final Context context;
    private final ExperimentRegistry registry;
    /**
     * This process's id, captured once at construction and used to leave the local process out of
     * comparisons and events.
     */
    private final int pid;
    private final TaskExecutor taskExecutor;
    private Messenger messenger;
    private LooperThread looperHolder;
    /**
     * Pids that have registered, kept in step with messengersByPid so pruning can remove a dead
     * pid from both.
     */
    private Set<Integer> trackedPids;
    private Map<Integer, Messenger> messengersByPid;
    /**
     * Latest bundle for each combined key; a later bundle with the same key replaces the earlier
     * one, and all of them are replayed to each new registrant.
     */
    private Map<String, Bundle> bundlesByKey;
    /**
     * For each name, the pids that have dispatched a value since the last recordEvent for that
     * name.
     */
    private Map<String, Set<Integer>> pidsByName;
    private boolean stopped;
    /**
     * Lock holder id taken from a request's arg1; 0 means free, so a request with arg1 0 is
     * granted but leaves the lock free.
     */
    private int owner;

    public ProcessMessenger(final ExperimentRegistry registry, final Context context, final TaskExecutor taskExecutor) {
        this.trackedPids = new HashSet<Integer>();
        this.messengersByPid = new HashMap<Integer, Messenger>();
        this.bundlesByKey = new HashMap<String, Bundle>();
        this.messenger = null;
        this.stopped = false;
        this.pidsByName = new HashMap<String, Set<Integer>>();
        this.owner = 0;
        this.registry = registry;
        this.context = context;
        this.taskExecutor = taskExecutor;
        this.pid = android.os.Process.myPid();
    }
    
    @Override
    public Messenger getMessenger() {
        // The first call creates the thread and the Messenger, and later calls return the same
        // instance.
        if (this.messenger == null) {
            this.looperHolder = LooperThread.createAndStart();
            this.messenger = new Messenger(new LooperHandler(this, this.looperHolder.getLooper()));
        }
        return this.messenger;
    }
    
    /**
     * Creates an empty set on first lookup so callers can add to it or size it without a null
     * check; even a size query leaves an entry behind.
     */
    private Set<Integer> pidsFor(final String name) {
        if (!this.pidsByName.containsKey(name)) {
            this.pidsByName.put(name, new HashSet<Integer>());
        }
        return this.pidsByName.get(name);
    }
    
    // Sends a message, retrying up to three times while the transaction is too large.
    private void sendSafely(final Messenger messenger, final Message message) {
        // Example: if every attempt fails with TransactionTooLargeException, attempts 0 and 1
        // sleep 30 ms and retry without logging, and attempt 2 logs before the loop ends at 3. Any
        // other RemoteException logs at once with no retry.
        boolean retry = true;
        int attempts = 0;
        while (retry && attempts < 3) {
            retry = false;
            try {
                // a copy each: one Message sent to several Messengers was enqueued twice where a receiver is in this process
                messenger.send(Message.obtain(message));
            }
            catch (RemoteException ex) {
                boolean logFailure = true;
                if (TransactionTooLargeException.class.isAssignableFrom(ex.getClass())) {
                    retry = true;
                    try {
                        Thread.sleep(30L);
                        logFailure = attempts == 2; // the last attempt: the message is dropped
                    }
                    catch (InterruptedException ex2) {
                        // Restores the interrupt status and stops retrying; logFailure is still
                        // true, so the failure is logged.
                        Thread.currentThread().interrupt();
                        retry = false;
                    }
                }
                if (logFailure) {
                    ApptimizeLogger.errorForced(ProcessMessenger.logTag, ProcessMessenger.strings[13], ex);
                }
            }
            attempts++;
            if (ExperimentRegistry.controlFlag != 0) {
                break;
            }
        }
    }
    
    public void register(final Message message) {
        // A repeat registration from the same pid replaces its earlier reply Messenger.
        final int senderPid = message.getData().getInt(ProcessMessenger.strings[0]);
        this.trackedPids.add(senderPid);
        this.messengersByPid.put(senderPid, message.replyTo);
        final Message ack = Message.obtain();
        ack.what = 4;
        this.sendSafely(message.replyTo, ack);
        // The acknowledgement (what 4) always goes first; a stopped hub then sends the stop notice
        // (what 5) and replays no cached bundles.
        if (this.stopped) {
            final Message stopNotice = Message.obtain();
            stopNotice.what = 5;
            this.sendSafely(message.replyTo, stopNotice);
            if (ExperimentRegistry.controlFlag == 0) {
                return;
            }
        }
        for (final Map.Entry<String, Bundle> entry : this.bundlesByKey.entrySet()) {
            final Message update = Message.obtain();
            update.what = 2;
            update.setData(entry.getValue());
            this.sendSafely(message.replyTo, update);
            if (ExperimentRegistry.controlFlag != 0) {
                return;
            }
            continue;
        }
    }
    
    @Override
    public void dispatchMessage(final Message message) {
        final Bundle data = message.getData();
        final String name = data.getString(ProcessMessenger.strings[6]);
        final String key = data.getString(ProcessMessenger.strings[1]);
        final long remoteValue = data.getLong(ProcessMessenger.strings[4]);
        final Object[] args = (Object[])data.getSerializable(ProcessMessenger.strings[5]);
        final ComponentBridge experiment = this.registry.getBridge(name);
        final int senderPid = data.getInt(ProcessMessenger.strings[3]);
        // The sender is recorded before the check, so a set size of 1 means this sender is the
        // only reporter for the name so far.
        this.pidsFor(name).add(senderPid);
        // Values reported by this process itself are never compared.
        if (senderPid != this.pid) {
            final long localValue = experiment.computeValue(key, args);
            // Example: pid 200 reports 5 while the local value is 7, giving the set {200}; the
            // warning fires and the own pid 100 is added, so a later mismatch from pid 300 sees
            // size 3 and stays silent until recordEvent clears the set.
            if (this.pidsFor(name).size() == 1 && remoteValue != localValue) {
                this.pidsFor(name).add(this.pid);
                ApptimizeLogger.warning(ProcessMessenger.logTag, String.format(ProcessMessenger.strings[2], key, name, Arrays.toString(args), Long.valueOf(remoteValue), Long.valueOf(localValue)));
                this.taskExecutor.execute(LogLevel.NORMAL, new ActionPayloadMap(this, name, key, args, remoteValue, localValue));
            }
        }
        // Runs for every dispatched message, whether or not a mismatch was found.
        experiment.getState().notifyUpdated();
    }
    
    @Override
    public void sendMessage(final Message message) {
        // The copy carries what 2, so the caller's Message keeps its own what.
        final Message update = Message.obtain(message);
        update.what = 2;
        // Pruning first keeps sends away from pids that have exited.
        this.pruneDeadProcesses();
        for (final Map.Entry<Integer, Messenger> entry : this.messengersByPid.entrySet()) {
            this.sendSafely(entry.getValue(), update);
            if (ExperimentRegistry.controlFlag != 0) {
                break;
            }
            continue;
        }
        final Bundle data = message.getData();
        final String suffix = data.getString(ProcessMessenger.strings[11]);
        // Caches the original bundle under the concatenation of two strings; a null part becomes
        // the text "null" in the key.
        this.bundlesByKey.put(data.getString(ProcessMessenger.strings[12]) + "" + suffix, data);
    }
    
    final void onRequestLock(final Message message) {
        final Message reply = Message.obtain();
        reply.what = 3;
        reply.arg1 = 0;
        // The lock is re-entrant for its current holder. Example: with owner 7, a request from 9
        // is refused (arg1 0) and a request from 7 is granted (arg1 1).
        if (this.owner == message.arg1 || this.owner == 0) {
            this.owner = message.arg1;
            reply.arg1 = 1;
        }
        this.sendSafely(message.replyTo, reply);
    }
    
    final void onRelease(final Message message) {
        // A release from any id other than the holder is ignored.
        if (this.owner == message.arg1) {
            this.owner = 0;
        }
    }
    
    final void stop() {
        // Idempotent: only the first call sends stop notices.
        if (this.stopped) {
            return;
        }
        this.stopped = true;
        final Message stopNotice = Message.obtain();
        stopNotice.what = 5;
        final Iterator<Map.Entry<Integer, Messenger>> iterator = this.messengersByPid.entrySet().iterator();
        do {
            if (!iterator.hasNext()) {
                return;
            }
            this.sendSafely(iterator.next().getValue(), stopNotice);
        } while (ExperimentRegistry.controlFlag == 0);
    }
    
    private void pruneDeadProcesses() {
        // When the list is null, every tracked pid is kept and only a warning is logged.
        final List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = ((ActivityManager)this.context.getSystemService(ProcessMessenger.strings[7])).getRunningAppProcesses();
        if (runningAppProcesses == null) {
            ApptimizeLogger.warning(ProcessMessenger.logTag, ProcessMessenger.strings[8]);
            return;
        }
        final HashSet<Object> set = new HashSet<Object>();
        final Iterator<ActivityManager.RunningAppProcessInfo> iterator = runningAppProcesses.iterator();
        while (iterator.hasNext()) {
            set.add(iterator.next().pid);
            if (ExperimentRegistry.controlFlag != 0) {
                break;
            }
        }
        final Iterator<Integer> iterator2 = this.trackedPids.iterator();
        while (iterator2.hasNext()) {
            final Integer next = iterator2.next();
            // Membership in the set of running pids decides removal; a removed pid also loses its
            // Messenger entry.
            if (!set.contains(next)) {
                iterator2.remove();
                this.messengersByPid.remove(next);
            }
            if (ExperimentRegistry.controlFlag != 0) {
                return;
            }
        }
    }
    
    private boolean isTracked(final int processId, final String name) {
        // True only when the named set holds exactly this one pid.
        return this.pidsFor(name).size() == 1 && this.pidsFor(name).contains(processId);
    }
    
    @Override
    public void recordEvent(final String name, final long checksum) {
        this.pruneDeadProcesses();
        final Bundle bundle = new Bundle();
        bundle.putString(ProcessMessenger.strings[9], name);
        bundle.putLong(ProcessMessenger.strings[10], checksum);
        final Message event = Message.obtain();
        event.what = 1;
        event.setData(bundle);
        for (final Map.Entry<Integer, Messenger> entry : this.messengersByPid.entrySet()) {
            // Skips the local process and the process that is the sole reporter for this name;
            // every other registered process receives the event (what 1).
            if ((entry.getKey().equals(this.pid) || this.isTracked(entry.getKey(), name)) && ExperimentRegistry.controlFlag == 0) {
                continue;
            }
            this.sendSafely(entry.getValue(), event);
            if (ExperimentRegistry.controlFlag != 0) {
                break;
            }
            continue;
        }
        // Clearing the set lets the mismatch check in dispatchMessage warn again for this name.
        this.pidsFor(name).clear();
    }
    
    // Decodes the string table by XOR-ing each character with a repeating five-value key.
    static {
        final String[] encoded = new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
        final String[] decoded = new String[14];
        // Each entry is decoded on its own, and the key position restarts at 0 for every string.
        for (int index = 0; index < encoded.length; index++) {
            final char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0: {
                        key = 51;
                        break;
                    }
                    case 1: {
                        key = 94;
                        break;
                    }
                    case 2: {
                        key = 12;
                        break;
                    }
                    case 3: {
                        key = 30;
                        break;
                    }
                    default: {
                        key = 100;
                        break;
                    }
                }
                chars[pos] = (char)(chars[pos] ^ key);
            }
            // Interning makes equal decoded strings share one instance.
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
        logTag = ProcessMessenger.class.getSimpleName();
    }
}
