/*
 * Registers itself in the registry under the owner's class name and sends the owner's state
 * changes through the registry's channel, either as one-off events or as kept values. When another
 * process's change arrives, computeValue invokes the method registered under that action on the
 * owner and returns the owner's Clock timestamp as the checksum. In the hub's process,
 * updateChecksum and notifyUpdated pass the hub's checksum on to the others. The owner must be a
 * Clock, or the cast in getChecksumTally fails.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * The cross-process bridge of one component (Sdk, ChecksumTracker, ...), as the bridge builder makes it: it carries the
 * component's state changes to the app's other processes through the registry's channel, and replays there the
 * changes that other processes made, by the component's own methods, checking the component's checksum (its Clock).
 */
class ComponentBridge {
    final Object owner;
    final String name;
    final Map<String, Method> methods;
    final ExperimentRegistry registry;

    ComponentBridge(Object owner, Map<String, Method> methods, ExperimentRegistry registry) {
        this.owner = owner;
        // The registry key is the owner's class name, not the instance.
        this.name = owner.getClass().getName();
        this.methods = methods;
        this.registry = registry;
        // Registration happens inside the constructor, so the registry holds the bridge before the
        // caller gets it back.
        registry.register(name, this);
    }

    /** A state change in this process: the hub replays it and checks its checksum against ours. */
    void invoke(String action, long checksum, Object[] args) {
        registry.getChannel().recordEvent(name, action, checksum, args);
    }

    /** A state change in this process that the hub keeps and sends on to every process, now and when it joins. */
    void record(String action, long checksum, Object... args) {
        registry.getChannel().recordValue(name, action, checksum, args);
    }

    /** In the hub's process: tells the other processes the checksum they are to have. */
    void updateChecksum(long checksum) {
        // Outside the hub's process, this does nothing.
        if (registry.isLocal()) {
            registry.getHub().recordEvent(name, checksum);
        }
    }

    /** Replays an action that another process recorded, then gives this process's checksum. */
    long computeValue(String action, Object[] args) {
        final Method method = methods.get(action);
        // An unknown action is not replayed, but the current checksum is still returned.
        if (method != null) {
            try {
                method.setAccessible(true);
                method.invoke(owner, args);
            } catch (IllegalAccessException e) {
                // Reflection failures become IllegalStateException. For a method that threw, the
                // exception it threw is wrapped instead of the InvocationTargetException.
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException(e.getCause());
            }
        }
        // The checksum is the owner's Clock timestamp read after the replay.
        return getChecksumTally().getTimestamp();
    }

    Clock getChecksumTally() {
        return (Clock) owner;
    }

    ComponentBridge getState() {
        return this;
    }

    /** After the hub replayed another process's change: tell the others the hub's checksum. */
    void notifyUpdated() {
        updateChecksum(getChecksumTally().getTimestamp());
    }
}
