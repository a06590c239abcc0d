/*
 * Connects this process to ApptimizeService through Android Messengers. bind() requests the
 * binding once per link. sendRegistration sends this pid with a reply Messenger and then opens
 * connectedLatch, which sendMessage waits on through ensureBound. Events, values, handshake,
 * shutdown and disconnect are packed into Bundles or Message args and handed as task objects to a
 * TaskSubmitter backed by a single-thread executor; when the router is local, events and values
 * are handled in process instead. Replies arrive on a LooperThread's looper via MessageRouter and
 * are checked by handleScheduleUpdate and handleValueReport.
 */
package com.apptimize;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class ServiceBridge extends ServiceChannel {
    /**
     * Holds the Bundle keys and log messages, filled once by the static initializer at the end of
     * the class and read by index.
     */
    private static final String[] strings;
    /**
     * This process's id, captured in the constructor and sent with registration, events and
     * values.
     */
    private final int pid;

    final Context context;
    final TaskExecutor executor;
    private final ExperimentRegistry router;

    Listener listener = null;
    /**
     * The bound service's Messenger; reset() clears it, and sends dereference it once
     * connectedLatch has opened.
     */
    Messenger remote = null;

    /**
     * Guarded by this object's lock. It stays true from the first bind() until reset(), so
     * bindService is issued at most once per link.
     */
    private boolean bindRequested = false;
    boolean stopped = false;

    /**
     * Opened by a successful sendRegistration. reset() swaps in a fresh closed latch, so later
     * sends block until registration succeeds again.
     */
    private CountDownLatch connectedLatch = new CountDownLatch(1);

    private LooperThread looperThread;

    /**
     * Handed to the service as replyTo; its handler runs on looperThread's looper.
     */
    private Messenger replyMessenger = null;
    private TaskSubmitter queue;
    /**
     * Holds one delayed checksum check per class name; an older future is cancelled before a new
     * one is stored under the same name.
     */
    private Map<String, Future> pendingTasks = new HashMap<>();
    private ServiceConnection serviceConnection = new BindingConnection(this);

    /**
     * Clearing remote and renewing the latch before bindRequested is dropped means the next send
     * both rebinds and waits for a new registration, rather than reusing the old Messenger.
     */
    public void reset() {
        remote = null;
        connectedLatch = new CountDownLatch(1);
        synchronized (this) {
            bindRequested = false;
        }
    }

    /**
     * Because the executor is single-threaded, queued tasks run one at a time. The looper thread
     * is started before the MessageRouter is built on its looper.
     */
    public ServiceBridge(ExperimentRegistry router, Context context, TaskExecutor executor) {
        final int flag = ExperimentRegistry.flowFlag;
        queue = new TaskSubmitter(Executors.newSingleThreadExecutor());
        this.router = router;
        this.context = context;
        this.executor = executor;
        this.pid = android.os.Process.myPid();
        this.looperThread = LooperThread.createAndStart();

        this.replyMessenger = new Messenger(new MessageRouter(this, looperThread.getLooper()));
        if (flag != 0) {
            Counter.count++;
        }
    }

    @Override
    public int getPid() {
        return pid;
    }

    @Override
    public void bind() {
        // The test and set happen under the lock, so two threads calling bind() together still
        // produce a single bindService call; the call itself runs outside the lock.
        synchronized (this) {
            if (bindRequested) {
                return;
            }
            bindRequested = true;
        }

        // BIND_AUTO_CREATE starts the service if it is not already running.
        context.bindService(new Intent(context, ApptimizeService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Binds if needed, then waits up to 10 seconds for registration. A timeout is reported as
     * DeadObjectException, so sendMessage resets the link and tries again, just as it does for a
     * dead binder.
     */
    private void ensureBound() throws InterruptedException, DeadObjectException {
        bind();

        if (!connectedLatch.await(10, TimeUnit.SECONDS)) { // not connected, or not registered: bind anew
            throw new DeadObjectException();
        }
    }

    /**
     * remote must already be set. Message 2 carries the pid and replyMessenger, and only a
     * successful send opens connectedLatch, which releases senders waiting in ensureBound.
     */
    final void sendRegistration() {
        final int flag = ExperimentRegistry.flowFlag;
        final Bundle data = new Bundle();
        data.putInt(strings[15], pid);

        final Message message = Message.obtain();
        message.what = 2;
        message.replyTo = replyMessenger;
        message.setData(data);

        boolean shouldRetry = true;
        int retryCount = 0;

        // Makes at most three attempts. Only TransactionTooLargeException is retried, after a 30
        // ms pause; any other RemoteException is logged and ends the loop. In the too-large case,
        // retryCount 0 and 1 retry without logging, and retryCount 2 logs before the loop ends.
        while (shouldRetry && retryCount < 3) {
            shouldRetry = false;
            try {
                remote.send(message);
                connectedLatch.countDown();
            } catch (RemoteException e) {
                final Class<? extends RemoteException> caught = e.getClass();
                boolean logFailure = true;
                if (TransactionTooLargeException.class.isAssignableFrom(caught)) {
                    shouldRetry = true;
                    try {
                        Thread.sleep(30);//wait 30 ms and retry
                        logFailure = retryCount == 2; // the last attempt: the message is dropped
                    } catch (InterruptedException e1) {
                        // Restoring the interrupt flag keeps the interruption visible to the
                        // caller, and the retry loop then ends.
                        Thread.currentThread().interrupt();
                        shouldRetry = false;
                    }
                }
                if (logFailure) {
                    ApptimizeLogger.errorForced(TAG, strings[16], e);
                }
            }

            retryCount++;
            if (flag != 0) {
                break;
            }
        }
    }

    final void onBound() {
    }

    /**
     * A static entry point so other classes in the package can reach the private send.
     */
    static void sendMessage(ServiceBridge bridge, Message message) {
        bridge.sendMessage(message);
    }

    /**
     * Runs on the calling thread and can block it: each of up to three attempts may wait 10
     * seconds in ensureBound, so a service that never registers holds the thread for about 30
     * seconds.
     */
    private void sendMessage(Message message) {
        final int flag = ExperimentRegistry.flowFlag;
        boolean shouldRetry = true;
        int retryCount = 0;

        while (shouldRetry && retryCount < 3) {
            shouldRetry = false;
            try {
                ensureBound();
                remote.send(message);
            } catch (DeadObjectException e) {
                reset();
                shouldRetry = true;
            } catch (RemoteException e) {
                final Class<? extends RemoteException> caught = e.getClass();
                boolean logFailure = true;
                if (TransactionTooLargeException.class.isAssignableFrom(caught)) {
                    shouldRetry = true;
                    try {
                        Thread.sleep(30);//wait 30 ms and retry
                        logFailure = retryCount == 2; // the last attempt: the message is dropped
                    } catch (InterruptedException e1) {
                        Thread.currentThread().interrupt();
                        shouldRetry = false;
                    }
                }
                if (logFailure) {
                    ApptimizeLogger.errorForced(TAG, strings[14], e);
                }
            } catch (InterruptedException e) {
                ApptimizeLogger.errorForced(TAG, strings[13], e);
            }

            retryCount++;
            if (flag != 0) {
                break;
            }
        }
    }

    /**
     * checkSerializable runs before userInfo goes into the Bundle. Message 1 carries the name,
     * level, timestamp, pid and userInfo.
     */
    @Override
    public void recordEvent(String eventName, String errorLevel, long timestamp, Object[] userInfo) {
        CryptoUtils.checkSerializable(userInfo);

        final Bundle data = new Bundle();
        data.putString(strings[20], eventName);
        data.putString(strings[19], errorLevel);
        data.putLong(strings[17], timestamp);
        data.putInt(strings[18], pid);
        data.putSerializable(strings[21], userInfo);

        final Message message = Message.obtain();
        message.what = 1;
        message.setData(data);

        // When the router is local, the event is handled in process and, with the flow flag at
        // zero, never queued for the service.
        if (router.isLocal()) {
            router.handleEvent(message);
            if (ExperimentRegistry.flowFlag == 0) {
                return;
            }
        }
        queue.submit(new ForwardMessageTask(this, message));
    }

    /**
     * Follows the same flow as recordEvent but uses message 3, which carries the variable name,
     * type, seed, pid and serialized value.
     */
    @Override
    public void recordValue(String variableName, String variableType, long seed, Object[] serializedVar) {
        CryptoUtils.checkSerializable(serializedVar);

        final Bundle data = new Bundle();
        data.putString(strings[2], variableName);
        data.putString(strings[1], variableType);
        data.putLong(strings[0], seed);
        data.putInt(strings[3], pid);
        data.putSerializable(strings[4], serializedVar);

        final Message message = Message.obtain();
        message.what = 3;
        message.setData(data);

        if (router.isLocal()) {
            router.handleValue(message);
            if (ExperimentRegistry.flowFlag == 0) {
                return;
            }
        }
        queue.submit(new DispatchMessageTask(this, message));
    }


    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Message 4 carries the pid in arg1 plus replyMessenger, so the service has a Messenger to
     * answer on.
     */
    @Override
    public void sendHandshake() {
        final Message message = Message.obtain();
        message.what = 4;
        message.arg1 = android.os.Process.myPid();
        message.replyTo = this.replyMessenger;
        queue.submit(new HandleMessageTask(this, message));
    }

    /**
     * Message 5 carries only the pid in arg1 and no reply Messenger.
     */
    @Override
    public void sendShutdown() {
        final Message message = Message.obtain();
        message.what = 5;
        message.arg1 = android.os.Process.myPid();
        queue.submit(new DisconnectTask(this, message));
    }

    /**
     * The stopped flag lets only the first call queue message 6; any later call does nothing.
     */
    @Override
    public void sendDisconnect() {
        if (!stopped) {
            stopped = true;
            final Message message = Message.obtain();
            message.what = 6;
            queue.submit(new PostMessageTask(this, message));
        }
    }

    /**
     * Compares the timestamp the service expects for a class with the local tally after start().
     * On a mismatch, a ChecksumCheckTask is scheduled 2 seconds out, replacing any earlier one for
     * that class; on a match, the pending check is cancelled. For example, expected 7 against
     * current 5 schedules a check, and a later update where both are 7 cancels it before it runs.
     */
    final void handleScheduleUpdate(Message message) {
        final Bundle data = message.getData();
        final String className = data.getString(strings[6]);
        final long expectedValue = data.getLong(strings[5]);

        final Clock tally = router.getBridge(className).getChecksumTally();
        // The tally's lock covers both the read and the pendingTasks change, so two updates for
        // the same class cannot interleave.
        synchronized (tally) {
            tally.start();
            final long currentValue = tally.getTimestamp();
            final boolean mismatch = expectedValue != currentValue;
            if (mismatch) {
                final Future existingFuture = pendingTasks.get(className);
                if (existingFuture != null) { // cancel any existing delayed check tasks
                    // cancel(false) lets a check that is already running finish.
                    existingFuture.cancel(false);
                }
                // schedule a delayed checksum check
                final ScheduledFuture<?> checkChecksum = Scheduling.scheduler.schedule(new ChecksumCheckTask(this, className, expectedValue, currentValue),
                        2000, TimeUnit.MILLISECONDS);
                pendingTasks.put(className, checkChecksum);
            }
            // With a nonzero flow flag, this block also runs after a mismatch and cancels and
            // removes the check that was just scheduled.
            if (!mismatch || ExperimentRegistry.flowFlag != 0) { // remove any delayed check task
                final Future existingFuture = pendingTasks.get(className);
                if (existingFuture != null) { // cancel any existing delayed check tasks
                    existingFuture.cancel(false);
                    pendingTasks.remove(className);
                }
            }
        }
    }

    /**
     * Recomputes the reported value from the same inputs through the class's ComponentBridge. A
     * mismatch is logged and queued for reporting at LogLevel.REPORT, except for the value name
     * equal to strings[9], which never triggers a report.
     */
    final void handleValueReport(Message message) {
        final Bundle data = message.getData();
        final String className = data.getString(strings[11]);
        final String valueName = data.getString(strings[10]);
        final long expectedValue = data.getLong(strings[8]);
        final Object[] values = (Object[]) data.getSerializable(strings[7]);

        final ComponentBridge value = router.getBridge(className);
        final long actualValue = value.computeValue(valueName, values);

        if (expectedValue != actualValue && !valueName.equals(strings[9])) {
            ApptimizeLogger.warning(TAG,
                    String.format(strings[12], valueName, className, Arrays.toString(values), expectedValue, actualValue));

            executor.execute(LogLevel.REPORT, new ActionPayloadMap(this, className, valueName, values, expectedValue, actualValue));
        }
    }

    /**
     * Assigned in the static block after the strings table, to the simple class name.
     */
    static final String TAG;

    static {
        // Fills the 22-entry table one string per pass. i starts at -1, so the first pass takes
        // the default branch and writes index 0; case k then writes index k + 1, and case 20
        // writes index 21 and breaks out, for 22 passes in all.
        String[] decoded = new String[22];
        int i = -1;
        String s;
        char[] data;
        int k;
        //<editor-fold desc="Decryption logic" defaultstate="collapsed">
        for(;;) {
            s = "";
            data = s.toCharArray();
            k = data.length;
            int l = 0;
            // The XOR key is chosen by position mod 5; for example, index 8 gives 8 % 5 = 3, which
            // selects key 119, and position mod 5 = 4 uses ')'.
            while (l < k) { // was a do/while that read data[0] of an empty entry
                int type = l % 5;
                char c = data[l];
                switch (type) {
                    case 0:
                        c = (char) (c ^ 101);
                        break;
                    case 1:
                        c = (char) (c ^ 83);
                        break;
                    case 2:
                        c = (char) (c ^ 69);
                        break;
                    case 3:
                        c = (char) (c ^ 119);
                        break;
                    default:
                        c = (char) (c ^ ')');
                        break;
                }
                data[l] = c;
                l++;
            }
            String n = new String(data);
            switch (i) {
                case 0:
                    decoded[1] = n.intern();
                    i = 1;
                    continue;
                case 1:
                    decoded[2] = n.intern();
                    i = 2;
                    continue;
                case 2:
                    decoded[3] = n.intern();
                    i = 3;
                    continue;
                case 3:
                    decoded[4] = n.intern();
                    i = 4;
                    continue;
                case 4:
                    decoded[5] = n.intern();
                    i = 5;
                    continue;
                case 5:
                    decoded[6] = n.intern();
                    i = 6;
                    continue;
                case 6:
                    decoded[7] = n.intern();
                    i = 7;
                    continue;
                case 7:
                    decoded[8] = n.intern();
                    i = 8;
                    continue;
                case 8:
                    decoded[9] = n.intern();
                    i = 9;
                    continue;
                case 9:
                    decoded[10] = n.intern();
                    i = 10;
                    continue;
                case 10:
                    decoded[11] = n.intern();
                    i = 11;
                    continue;
                case 11:
                    decoded[12] = n.intern();
                    i = 12;
                    continue;
                case 12:
                    decoded[13] = n.intern();
                    i = 13;
                    continue;
                case 13:
                    decoded[14] = n.intern();
                    i = 14;
                    continue;
                case 14:
                    decoded[15] = n.intern();
                    i = 15;
                    continue;
                case 15:
                    decoded[16] = n.intern();
                    i = 16;
                    continue;
                case 16:
                    decoded[17] = n.intern();
                    i = 17;
                    continue;
                case 17:
                    decoded[18] = n.intern();
                    i = 18;
                    continue;
                case 18:
                    decoded[19] = n.intern();
                    i = 19;
                    continue;
                case 19:
                    decoded[20] = n.intern();
                    i = 20;
                    continue;
                case 20:
                    decoded[21] = n.intern();
                    break;
                default:
                    decoded[0] = n.intern();
                    i = 0;
                    continue;
            }
            break;
            //</editor-fold>
        }
        strings = decoded;
        TAG = ServiceBridge.class.getSimpleName();
    }
}
