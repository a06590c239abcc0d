/*
 * Runs a live JSON message link for the library: a MessageSender carries messages both ways,
 * handleMessage dispatches each incoming message by the type string read from it to the
 * ExperimentManager, the ConfigStore or the app's EventHandler, and the send methods build
 * outgoing messages. The sender runs only while the link is not shut down, not opted out, not
 * paused and enabled; every setter that changes one of these either stops the sender or re-checks
 * all of them through startSender. Messages sent through sendOrQueue before the connect message
 * arrives wait in messageQueue and go out once it does.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveLink {

    static final String TAG;
    final String appKey;
    final String sdkVersion;
    final MessageSender messageSender;
    final String userId;
    private final String deviceId;
    private final ExperimentManager manager;
    private final ConfigStore configStore;
    ClientConfig clientConfig;
    private final MessageQueue<JSONObject> messageQueue = new MessageQueue<>(10);
    EventHandler eventHandler;
    /**
     * Set true only by the connect message; nothing here sets it back to false.
     */
    private boolean connected = false;
    /**
     * Starts true, so a new link sends nothing until setPaused(false), even after start().
     */
    private boolean paused = true;
    private boolean optedOut;
    /**
     * Once set, nothing clears it, so shutdown is final for this object.
     */
    private boolean isShutdown = false;
    private boolean enabled;
    /**
     * Guards the one-time start work in startSender, so it happens at most once per LiveLink.
     */
    private boolean started = false;
    private boolean identifyOnStart;

    // When non-zero, handlers fall through to the following steps instead of returning early.
    public static int flowFlag;

    private static final String[] stringTable;

    static {
        // Every entry is stored XOR-encoded and decoded once when the class loads.
        String[] strings = new String[71];
        for (int index = 0; index < strings.length; index++) {
            strings[index] = decode("");
        }
        stringTable = strings;
        TAG = LiveLink.class.getSimpleName();
    }

    // The length is checked before the first character is touched, so an empty entry stays empty.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            chars[index] = (char) (chars[index] ^ keyAt(index));
            index++;
        }
        return new String(chars).intern();
    }

    private static int keyAt(int index) {
        switch (index % 5) {
            case 0:
                return 40;
            case 1:
                return 70;
            case 2:
                return 12;
            case 3:
                return 4;
            default:
                return 69;
        }
    }

    public LiveLink(String appKey, String userId, String sdkVersion, String deviceId, SdkSettings sdkSettings, ExperimentManager experimentManager, ConfigStore configStore, ClientConfig clientConfig, boolean optedOut, boolean enabled, boolean identifyOnStart) {
        int flag = LiveLink.flowFlag;
        this.appKey = appKey;
        this.userId = userId;
        this.sdkVersion = sdkVersion;
        this.deviceId = deviceId;
        this.messageSender = new MessageSender(deviceId, sdkSettings, new MessageListener(this, null), clientConfig);
        this.manager = experimentManager;
        this.configStore = configStore;
        this.clientConfig = clientConfig;
        this.optedOut = optedOut;
        this.enabled = enabled;
        this.identifyOnStart = identifyOnStart;
        // The listener is registered at construction, so experiment updates can reach this link
        // before start() or while it is paused.
        experimentManager.addListener(new ExperimentListener(this, null));
        if (flag != 0) {
            Counter.count++;
        }
    }

    /**
     * Only asks startSender; whether the sender really runs depends on the gating flags, and
     * paused starts true.
     */
    public synchronized void start() {
        startSender();
    }

    /**
     * Synchronized like isConnected so sendOrQueue on any thread sees the value that handleMessage
     * set.
     */
    private synchronized void setConnected(boolean connected) {
        this.connected = connected;
    }

    private synchronized boolean isConnected() {
        return connected;
    }

    public void register(ResponseListener responseListener) {
        responseListener.setListener(new ResponseHandler(this, null));
    }

    public void setEventHandler(EventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    /**
     * No equality check, unlike the other setters: pausing twice stops the sender twice. With
     * flowFlag zero a pause stops there; unpausing goes through startSender, which still checks
     * the other flags.
     */
    synchronized void setPaused(boolean paused) {
        this.paused = paused;
        if (paused) {
            stopSender();
            if (flowFlag == 0) {
                return;
            }
        }
        startSender();
    }

    /**
     * No-op when the value is unchanged; opting out stops the sender, opting back in starts it
     * only if the other flags allow.
     */
    public synchronized void setOptedOut(boolean optedOut) {
        if (this.optedOut == optedOut) {
            return;
        }
        this.optedOut = optedOut;
        if (optedOut) {
            stopSender();
            if (flowFlag == 0) {
                return;
            }
        }
        startSender();
    }

    /**
     * No-op when unchanged; enabling starts the sender subject to the other flags, disabling stops
     * it.
     */
    public synchronized void setEnabled(boolean enabled) {
        if (this.enabled == enabled) {
            return;
        }
        this.enabled = enabled;
        if (enabled) {
            startSender();
            if (flowFlag == 0) {
                return;
            }
        }
        stopSender();
    }

    public synchronized void shutdown() {
        // The flag is set before stopping, so no later startSender can bring the sender back.
        this.isShutdown = true;
        stopSender();
    }

    /**
     * Not synchronized itself, but every caller here holds the link's lock.
     */
    private void stopSender() {
        this.messageSender.stop();
    }

    /**
     * Any one of shut down, opted out, paused or disabled keeps the sender off; the checks hold no
     * order dependency and each just returns.
     */
    private synchronized void startSender() {
        if (this.isShutdown) {
            return;
        }
        if (this.optedOut) {
            return;
        }
        if (this.paused) {
            return;
        }
        if (!this.enabled) {
            return;
        }
        // First successful start only: logs the SDK version, optionally sends the identity, which
        // waits in the queue because no connect message can have arrived yet, and logs the device
        // id.
        if (!this.started) {
            String format = String.format(stringTable[70], this.sdkVersion);
            ApptimizeLogger.infoForced(TAG, format);
            if (this.identifyOnStart) {
                sendIdentity(stringTable[69]);
            }
            ApptimizeLogger.verbose(TAG, stringTable[68] + this.deviceId);
            this.started = true;
        }
        this.messageSender.start();
    }

    /**
     * Compares the message's type string against the table entries one by one; with flowFlag zero
     * the first match handles the message and returns, and a message matching none falls to the
     * warning at the end, which resets the sender. Branches that need the EventHandler log a quiet
     * warning and drop the message when none is set.
     */
    public void handleMessage(JSONObject message, ClientConfig config) {
        int flag = LiveLink.flowFlag;
        String type = message.optString(stringTable[61]);
        if (type == null) {
            ApptimizeLogger.error(TAG, stringTable[62]);
            this.messageSender.reset();
            if (flag == 0) {
                return;
            }
        }
        // Flushes the manager first, then tells the handler that something changed; with no
        // handler the flush still happens and the method returns silently.
        if (type.equals(stringTable[41])) {
            this.manager.flush();
            if (this.eventHandler == null) {
                return;
            }
            this.eventHandler.onChanged();
            if (flag == 0) {
                return;
            }
        }
        if (type.equals(stringTable[58])) {
            logReceived(message);
            if (flag == 0) {
                return;
            }
        }
        // rejectOperation always throws, so this message type ends with an
        // UnsupportedOperationException leaving handleMessage to the caller.
        if (type.equals(stringTable[57])) {
            rejectOperation(message);
            if (flag == 0) {
                return;
            }
        }
        if (type.equals(stringTable[40])) {
            resetStore();
            if (flag == 0) {
                return;
            }
        }
        // This type is accepted and ignored.
        if (type.equals(stringTable[48])) {
            return;
        }
        if (type.equals(stringTable[43])) {
            this.configStore.reload();
            if (flag == 0) {
                return;
            }
        }
        if (type.equals(stringTable[55])) {
            if (this.eventHandler == null) {
                ApptimizeLogger.warningQuiet(TAG, stringTable[54]);
                if (flag == 0) {
                    return;
                }
            }
            this.eventHandler.onMessage(message);
            if (flag == 0) {
                return;
            }
        }
        if (type.equals(stringTable[31])) {
            if (this.eventHandler == null) {
                ApptimizeLogger.warningQuiet(TAG, stringTable[34]);
                if (flag == 0) {
                    return;
                }
            }
            this.eventHandler.onRequest(message);
            if (flag == 0) {
                return;
            }
        }
        if (type.equals(stringTable[50])) {
            if (this.eventHandler == null) {
                ApptimizeLogger.warningQuiet(TAG, stringTable[39]);
                if (flag == 0) {
                    return;
                }
            }
            this.eventHandler.onDataUpdated(message);
            if (flag == 0) {
                return;
            }
        }
        if (type.equals(stringTable[45])) {
            if (this.eventHandler == null) {
                ApptimizeLogger.warningQuiet(TAG, stringTable[56]);
                if (flag == 0) {
                    return;
                }
            }
            this.eventHandler.onDataStored(message);
            if (flag == 0) {
                return;
            }
        }
        // Error messages are reported and then followed by a change notice, so the handler hears
        // both.
        if (type.equals(stringTable[44])) {
            if (this.eventHandler == null) {
                ApptimizeLogger.warningQuiet(TAG, stringTable[35]);
                if (flag == 0) {
                    return;
                }
            }
            this.eventHandler.onError(message);
            this.eventHandler.onChanged();
            if (flag == 0) {
                return;
            }
        }
        // connected is set before the queue is drained, so sendOrQueue calls from other threads go
        // straight out instead of joining a queue that is being emptied.
        if (type.equals(stringTable[49])) {
            setConnected(true);
            Bootstrapper.start();
            flushQueue();
            if (flag == 0) {
                return;
            }
        }
        if (type.equals(stringTable[59])) {
            if (this.eventHandler == null) {
                ApptimizeLogger.warningQuiet(TAG, stringTable[36]);
                if (flag == 0) {
                    return;
                }
            }
            this.eventHandler.onWarning(message);
            if (flag == 0) {
                return;
            }
        }
        // Parses the nested config, hands it to the manager, then reports its records evaluated in
        // a new ExperimentContext built from the manager's current data, Defaults.get() and -1. A
        // ConfigException or success returns at once; a JSONException is logged first.
        if (type.equals(stringTable[51])) {
            try {
                ExperimentConfig fromJson = ExperimentConfig.fromJson(message.getJSONObject(stringTable[46]), config);
                this.manager.sendUpdate(fromJson);
                sendExperiments(fromJson.collectRecords(), new ExperimentContext(this.manager.getDataStore(), this.manager.getMetadata(), this.manager.getSystemMetadata(), this.manager.getFeatureFlags(), this.manager.getDeviceInfo(), Defaults.get(), -1));
                return;
            } catch (ConfigException e) {
                ApptimizeLogger.error(TAG, stringTable[32], e);
                return;
            } catch (JSONException e) {
                ApptimizeLogger.error(TAG, stringTable[53], e);
                if (flag == 0) {
                    return;
                }
            }
        }
        if (type.equals(stringTable[33])) {
            sendKeys();
            if (flag == 0) {
                return;
            }
        }
        if (type.equals(stringTable[52])) {
            // When the message's int field equals 8 the link shuts itself down for good and logs a
            // forced error, naming the endpoint only when the sender does not use
            // DeviceInfo.defaultEndpoint(); any other value only logs and resets the sender.
            if (message.optInt(stringTable[30]) == 8) {
                shutdown();
                String endpoint = "";
                if (!DeviceInfo.defaultEndpoint().equals(this.messageSender.getEndpoint())) {
                    endpoint = stringTable[37] + this.messageSender.getEndpoint();
                }
                ApptimizeLogger.errorForcedQuiet(TAG, stringTable[47] + endpoint + stringTable[60]);
                if (flag == 0) {
                    return;
                }
            }
            ApptimizeLogger.warningForcedQuiet(TAG, stringTable[38] + message);
            this.messageSender.reset();
            if (flag == 0) {
                return;
            }
        }
        ApptimizeLogger.warningForcedQuiet(TAG, stringTable[42] + message);
        this.messageSender.reset();
    }

    public boolean isReady() {
        return this.messageSender.isReady();
    }

    /**
     * Wraps the message as the payload of a new envelope with a fixed type and sends it at once,
     * whether or not connected; a JSONException drops the message with a debug log only.
     */
    public void sendMessage(JSONObject message) {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put(stringTable[2], stringTable[3]);
            jSONObject.put(stringTable[1], message);
            this.messageSender.send(jSONObject);
        } catch (JSONException e) {
            ApptimizeLogger.debug(TAG, stringTable[0], e);
        }
    }

    /**
     * Before the connect message the message is queued, otherwise sent through sendMessage, so it
     * is enveloped either way.
     */
    public void sendOrQueue(JSONObject message) {
        if (isConnected()) {
            sendMessage(message);
            if (flowFlag == 0) {
                return;
            }
        }
        this.messageQueue.add(message);
    }

    /**
     * drain hands back every queued message; each goes through sendMessage and so gets its
     * envelope on the way out.
     */
    private void flushQueue() {
        int flag = LiveLink.flowFlag;
        for (JSONObject jSONObject : this.messageQueue.drain()) {
            sendMessage(jSONObject);
            if (flag != 0) {
                break;
            }
        }
    }

    /**
     * A missing field is logged at debug level only; nothing is sent back.
     */
    public void logReceived(JSONObject message) {
        try {
            String value = message.getString(stringTable[16]);
            ApptimizeLogger.info(TAG, stringTable[17] + value);
        } catch (JSONException e) {
            ApptimizeLogger.debug(TAG, stringTable[18], e);
        }
    }

    /**
     * Throws whatever the data holds.
     */
    private void rejectOperation(JSONObject data) {
        throw new UnsupportedOperationException(stringTable[63]);
    }

    /**
     * The same manager flush as the first message type, without the change notice.
     */
    private void resetStore() {
        this.manager.flush();
    }

    /**
     * Built from the event type, the event data's V3 prefix and the attributes copied into a new
     * JSONObject, then sent through sendMessage: enveloped and never queued. A JSONException is
     * logged without the exception.
     */
    public void sendEvent(String type, EventData eventData, Map<String, Object> attributes) {
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put(stringTable[25], stringTable[29]);
            jSONObject.put(stringTable[27], type);
            jSONObject.put(stringTable[24], eventData.getV3Prefix());
            jSONObject.put(stringTable[28], new JSONObject(attributes));
            sendMessage(jSONObject);
        } catch (JSONException e) {
            ApptimizeLogger.error(TAG, stringTable[26]);
        }
    }

    /**
     * Goes through sendOrQueue, so an identity sent before the connect message waits in the queue.
     */
    public void sendIdentity(String id) {
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put(stringTable[65], stringTable[66]);
            jSONObject.put(stringTable[67], id);
            sendOrQueue(jSONObject);
        } catch (JSONException e) {
            ApptimizeLogger.error(TAG, stringTable[64]);
        }
    }

    /**
     * Queued or sent like the identity; the ReflectionLogger entry is written after the message is
     * handed off.
     */
    public void sendTimestamp(long timestamp) {
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put(stringTable[20], stringTable[19]);
            jSONObject.put(stringTable[21], timestamp);
            sendOrQueue(jSONObject);
            ReflectionLogger.log(stringTable[22]);
        } catch (JSONException e) {
            ApptimizeLogger.error(TAG, stringTable[23]);
        }
    }

    /**
     * With flowFlag zero, records without an id are skipped and every other record becomes an
     * ExperimentEntry evaluated in the given context; the list goes out through sendMessage.
     */
    public void sendExperiments(List<ExperimentRecord> records, ExperimentContext evaluationContext) {
        int flag = LiveLink.flowFlag;
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put(stringTable[5], stringTable[6]);
            JSONArray jSONArray = new JSONArray();
            for (ExperimentRecord experimentRecord : records) {
                Long id = experimentRecord.getId();
                if (id == null && flag == 0) {
                    continue;
                }
                jSONArray.put(new ExperimentEntry(this, id, experimentRecord, evaluationContext));
                if (flag != 0) {
                    break;
                }
            }
            jSONObject.put(stringTable[4], jSONArray);
            sendMessage(jSONObject);
        } catch (JSONException e) {
            ApptimizeLogger.error(TAG, stringTable[7]);
        }
    }

    /**
     * Lists the keys of the metadata that AttributeMap.createQuery() selects. Unlike sendMessage,
     * it goes straight to messageSender.send: no envelope and no queueing.
     */
    public void sendKeys() {
        int flag = LiveLink.flowFlag;
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put(stringTable[15], stringTable[12]);
            JSONArray jSONArray = new JSONArray();
            for (String str : this.manager.getMetadataByType(AttributeMap.createQuery()).keySet()) {
                jSONArray.put(str);
                if (flag != 0) {
                    break;
                }
            }
            jSONObject.put(stringTable[13], jSONArray);
            this.messageSender.send(jSONObject);
        } catch (JSONException e) {
            ApptimizeLogger.error(TAG, stringTable[14]);
        }
    }

    /**
     * VariableRegistry.getAll() is treated as a map of variable lists; each variable goes out with
     * its type name and current value. Like sendKeys, it bypasses the envelope and the queue.
     */
    public void sendVariables() {
        int flag = LiveLink.flowFlag;
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put(stringTable[8], stringTable[11]);
            JSONArray jSONArray = new JSONArray();
            Iterator iterator = VariableRegistry.getAll().values().iterator();
            while (iterator.hasNext()) {
                for (ApptimizeVar variable : (List<ApptimizeVar>) iterator.next()) {
                    String typeName = VariableUtil.getTypeName(variable);
                    Object value = VariableUtil.getValue(variable);
                    jSONArray.put(new VariableEntry(this, variable, typeName, value));
                    if (flag != 0) {
                        break;
                    }
                }
                if (flag != 0) {
                    break;
                }
            }
            jSONObject.put(stringTable[10], jSONArray);
            this.messageSender.send(jSONObject);
        } catch (JSONException e) {
            ApptimizeLogger.error(TAG, stringTable[9]);
        }
    }
}
