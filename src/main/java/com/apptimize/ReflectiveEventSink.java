/*
 * Forwards analytics events to a class found only by name at runtime, using reflection throughout.
 * The constructor looks up that class and two of its methods and sets available. The first
 * trackEvent or trackEventArray call then runs initialize, which reads a static field of that
 * class to find a client instance, asks it for an id object and resolves a send method on that id.
 * The resolved objects are cached, so later calls skip the lookup, while a failed lookup is
 * retried on each call but logged only once.
 */
package com.apptimize;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Provides a decoupled bridge to an external analytics service, using only reflection. This allows us to submit
 * events to an on-device analytics service, provided that the appropriate APIs are available at runtime.
 */
public class ReflectiveEventSink implements AnalyticsTracker {
    private static final String[] strings=decodeAll(new String[]{"","","","","","","","","","","","","","",""});

    /**
     * Each method copies this flag when it starts, so a change affects later calls only; while it
     * is set, loops stop after one element and initialize reports failure.
     */
    public static boolean debugMode;

    private static final String className = ReflectiveEventSink.class.getSimpleName();
    private Class<?> bridgeClass;
    private Object target;
    private Object targetId;
    private Method trackMethod;
    private Method idMethod;
    private Method sendMethod;
    private boolean available;
    /**
     * Set after the first initialization failure is logged and never cleared afterwards, so each
     * instance logs at most one such failure.
     */
    private boolean errorLogged;

    public ReflectiveEventSink() {
        boolean flag=debugMode;
        try {
            bridgeClass = Class.forName(strings[8]);
            trackMethod = bridgeClass.getDeclaredMethod(strings[7], String.class, Map.class);
            idMethod = bridgeClass.getDeclaredMethod(strings[11]);
            ApptimizeLogger.infoForced(className, strings[10]);
        } catch (ClassNotFoundException ignored) {
            // No analytics service found, don't track
            ApptimizeLogger.infoForced(className, strings[9]);
        } catch (NoSuchMethodException e) {
            ApptimizeLogger.errorForced(className, strings[6]);
        } finally {
            // In finally so it is set whichever branch ran; if the class is found but only
            // trackMethod resolves, idMethod stays null, available is false and both track methods
            // return at once.
            available = (trackMethod != null && idMethod != null);
            errorLogged = false;
        }
        if(flag)InstrumentationCounter.count++;
    }
    private Object findInstance() throws NoSuchFieldException, IllegalAccessException {
        boolean flag=debugMode;
        List<Object> particleClients = new ArrayList<Object>();
        // The field may not be public, so open it up before reading it
        Field declaredField = bridgeClass.getDeclaredField(strings[14]);
        if (!declaredField.isAccessible()) {
            declaredField.setAccessible(true);
        }
        // A static map whose values are maps of client instances
        Map<Object, Map<Object, Object>> clientIds = (Map<Object, Map<Object, Object>>) declaredField.get(null);
        for (Map<Object, Object> idRequest : clientIds.values()) {
            for (Object o : idRequest.values()) {
                particleClients.add(o);
                if (flag) break;
            }
            if(flag) break;
        }
        // Only the first instance in the maps' iteration order is used; empty maps give null,
        // which initialize treats as failure.
        return particleClients.isEmpty() ? null : particleClients.get(0);

    }

    private boolean initialize() {
        // Once both the instance and the send method are cached, the cached targetId is reused and
        // no reflection runs again.
        if (target != null && sendMethod != null) {return true;}

        boolean flag=debugMode;
        String errorMessage=null;
        try {
            target = findInstance();
            if (target != null) {
                // If idMethod returns null, resolveSendMethod returns early and sendMethod stays
                // null, which the next line reports as failure.
                targetId = idMethod.invoke(target);
                resolveSendMethod(targetId);
            }
            if (target == null || sendMethod == null || flag) errorMessage=strings[4];
        } catch (Exception e) {
            // An exception's localized message replaces the fixed failure text from the table.
            errorMessage = e.getLocalizedMessage();
        }

        if (!TextUtils.isEmpty(errorMessage) && !errorLogged) {
            String logMessage = String.format(strings[5], errorMessage);
            ApptimizeLogger.errorForced(className, logMessage);
            errorLogged = true;
        }
        // Success needs both an empty error message and a found instance.
        return TextUtils.isEmpty(errorMessage) && target != null;
    }

    private void resolveSendMethod(Object targetId) throws NoSuchMethodException {
        if (targetId == null) return;
        // getDeclaredMethod searches only the id object's own runtime class, not its superclasses,
        // for a (String, Object) method.
        sendMethod = (targetId.getClass().getDeclaredMethod(strings[3], String.class, Object.class));
    }

    @Override
    public boolean isAvailable() {
        return available;
    }

    @Override
    public String getName() {
        return strings[0];
    }

    @Override
    public void trackEvent(String name, Map<String, String> attrs) {
        // Without the reflected methods nothing is attempted; otherwise initialize is retried on
        // every call until it succeeds.
        if (!available) return;
        if (!initialize()) return;
        try {
            // The attrs map is passed unchanged to the client instance, unlike trackEventArray,
            // which targets the id object.
            trackMethod.invoke(target, name, attrs);
        } catch (IllegalAccessException e) {
            ApptimizeLogger.errorForced(className, strings[12]);
        } catch (InvocationTargetException e) {
            ApptimizeLogger.errorForced(className, strings[13]);
        }
    }

    @Override
    public void trackEventArray(String name, String[] attrsArray) {

        if (!available) return;
        if (!initialize()) return;
        try {
            // The array is flattened with Arrays.toString, so {"a", "b"} is sent as "[a, b]", and
            // the call goes to the id object, not the client instance.
            sendMethod.invoke(targetId, name, Arrays.toString(attrsArray));
        } catch (IllegalAccessException e) {
            ApptimizeLogger.errorForced(className, strings[2]);
        } catch (InvocationTargetException e) {
            ApptimizeLogger.errorForced(className, strings[1]);
        }
    }

    // Strings are stored XOR-encoded with a repeating five-value key.
    private static String[] decodeAll(String[] encoded) {
        // Works in place like CommonUtils.decodeAll, but with its own masks, and runs once during
        // class initialization to fill strings.
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0: mask = 83; break;
                    case 1: mask = 38; break;
                    case 2: mask = 79; break;
                    case 3: mask = 28; break;
                    default: mask = 86; break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            encoded[n] = new String(chars).intern();
        }
        return encoded;
    }
}
