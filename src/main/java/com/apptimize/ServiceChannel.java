/*
 * An abstract contract for talking to the hub: binding, a handshake, shutdown and disconnect
 * messages, forwarding recorded events and values, and a listener told whether the lock is granted
 * or refused.
 */
package com.apptimize;

/**
 * A process's channel to the hub that ApptimizeService hosts (ServiceBridge).
 */
abstract class ServiceChannel {

    /**
     * Told whether this process holds the session lock: start() when the hub grants it, stop() when it refuses.
     */
    interface Listener {
        void start();

        void stop();
    }

    abstract int getPid();

    abstract void bind();

    abstract void recordEvent(String eventName, String errorLevel, long timestamp, Object[] userInfo);

    abstract void recordValue(String variableName, String variableType, long seed, Object[] serializedVar);

    abstract void setListener(Listener listener);

    abstract void sendHandshake();

    abstract void sendShutdown();

    abstract void sendDisconnect();
}
