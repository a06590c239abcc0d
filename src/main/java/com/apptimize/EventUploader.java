package com.apptimize;

import android.os.StrictMode;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class EventUploader {
    static final String logTag = EventUploader.class.getSimpleName();

    public static boolean enabled = false;

    final DatabaseManager transport;
    private final Clock clock;
    final LifecycleController config;
    final PendingCounter counter;
    final TaskSubmitter sessionStore;

    final long sessionId;

    private RequestSink uploader;
    RequestHandler requestHandler;

    public EventUploader(DatabaseManager transport, Clock clock, LifecycleController config, PendingCounter counter, TaskSubmitter sessionStore) {
        this.transport = transport;
        this.clock = clock;
        this.config = config;
        this.counter = counter;
        this.sessionStore = sessionStore;

        this.sessionId = this.config.getTracker().getSessionId();

        try {
            this.requestHandler = new HandlerBuilder(this).withMethod(STRINGS[0], EventUploader.class.getDeclaredMethod("", PayloadBuilder.class, Priority.class)).withMethod(STRINGS[1], EventUploader.class.getDeclaredMethod("", String.class)).build(config.getScheduler());
        } catch (NoSuchMethodException e) {
            ApptimizeLogger.errorForced(logTag, STRINGS[2], e);
        }

        this.uploader = createUploader();
    }

    public void setUserId(String userId) {
        uploader.enqueueString(userId);
    }

    public void flush() {
        uploader.flush();
    }

    public void pause() {
        uploader.pause();
    }

    public void start() {
        uploader.endFlush();
    }

    public void stop() {
        uploader.flushAll();
    }

    public void setFilters(Set<EventSource> filters) {
        uploader.enqueueFlagged(filters);
    }

    protected void dispatch(PayloadBuilder<?, ?> builder, Priority priority) {
        sendNow(builder, priority);
    }

    protected void queueEvent(String name, EventSource data, Map<String, Object> extras) {
        sendIfAllowed(EventRequestBuilder.create().withName(name).withEvent(data).withExtras(extras), Priority.LOW);
    }

    protected void queueRequest(String name, Map<String, Object> extras) {
        sendIfAllowed(RequestBuilder.create().withName(name).withExtras(extras), Priority.HIGH);
    }

    protected void queueMessage(QueuedMessage message) {
        sendIfAllowed(MessageRequestBuilder.create().withSort(message.getSortKey()).withOrder(message), Priority.LOW);
    }

    protected void queueFlush() {
        sendIfAllowed(FlushRequestBuilder.create(), Priority.HIGH);
    }

    protected void queueClear() {
        sendIfAllowed(ClearRequestBuilder.create(), Priority.LOW);
    }

    protected void queueBatch(int count, Set<Long> ids, List<QueuedMessage> sort) {
        sendIfAllowed(BatchRequestBuilder.create().withCount(count).withIds(ids).withSortOrders(sort), Priority.LOW);
    }

    protected void queueDeletion(Set<Long> ids, List<QueuedMessage> sort) {
        sendIfAllowed(QueryResult.create().withIds(ids).withSortOrders(sort).withParams(clock.stamp(AttributeMap.createQuery())), Priority.LOW);
    }

    protected void queueComponents(List<Component> components) {
        sendIfAllowed(ComponentRequestBuilder.create().withComponents(components), Priority.HIGH);
    }

    protected void handleComponents(List<Component> components) {
    }

    protected List<JSONObject> loadPending() {
        config.getScheduler().clear();

        List<JSONObject> result = new ArrayList<JSONObject>();
        final StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            DataStore store = transport.getStore();

            synchronized (counter) {
                counter.reset();

                DatabaseAccess access = store.getAccess();
                try {
                    result = access.readAll();
                    access.commit();
                } finally {
                    access.close();
                }
            }
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }

        return result;
    }

    protected boolean hasPending() {
        if (!config.getScheduler().isEnabled()) return false;
        return countPending() != 0;
    }

    protected int countPending() {
        config.getScheduler().clear();

        int result = 0;
        final StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            DataStore store = transport.getStore();

            synchronized (counter) {

                DatabaseAccess access = store.getAccess();
                try {
                    result = access.count() + counter.getCount();
                    access.commit();
                } finally {
                    access.close();
                }
            }
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }


        return result;
    }

    protected void upload(List<JSONObject> batch, HttpURLConnection response) {
        uploader.enqueueResponse(batch, response);
    }

    private void sendNow(PayloadBuilder<?, ?> req, Priority priority) {
        uploader.enqueueRequest(req, priority);
    }

    private void sendIfAllowed(PayloadBuilder<?, ?> req, Priority priority) {
        if (uploader.isStopped()) return;

        applyDefaults(req);
        dispatch(req, priority);
    }

    private void applyDefaults(PayloadBuilder<?, ?> builder) {
        long st = config.getTracker().getStartTime();
        long lr = config.getTracker().getLastReceived();

        applyTimings(builder, st, lr);
    }

    private void applyTimings(PayloadBuilder<?, ?> builder, long startTime, long lastReceived) {
        setTimings(builder, startTime, lastReceived);
        applyTimestamp(builder);
    }

    private void applyTimestamp(PayloadBuilder<?, ?> builder) {
        builder.setTime(clock.stamp(AttributeMap.createQuery()));
    }

    private void setTimings(PayloadBuilder<?, ?> builder, long startTime, long lastReceived) {
        builder.setStartTime(startTime);
        builder.setLastReceived(lastReceived);
        builder.setSessionId(sessionId);
    }

    private RequestSink createUploader() {
        return new DefaultRequestSink(this);
    }

    private static final String[] STRINGS = decode(new String[] {
            "", "", ""
    });

    // The string table is stored XOR-masked with a repeating five-character pattern
    private static String[] decode(String[] encoded) {
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] data = encoded[n].toCharArray();
            for (int i = 0; i < data.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 13;
                        break;
                    case 1:
                        mask = 35;
                        break;
                    case 2:
                        mask = 125;
                        break;
                    case 3:
                        mask = 14;
                        break;
                    default:
                        mask = 93;
                        break;
                }
                data[i] = (char) (data[i] ^ mask);
            }
            decoded[n] = new String(data).intern();
        }
        return decoded;
    }

}
