/*
 * Forwards analytics events to a class that is looked up by name at runtime, when that class is
 * present. The constructor finds two methods on it, one taking a property map and one taking a
 * property array. isAvailable is true only when both were found, and the track methods do nothing
 * otherwise. Failures of the reflective calls are logged and not thrown.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class ReflectiveAnalyticsTracker implements AnalyticsTracker {
    // Strings are stored XOR-encoded and decoded on class load.
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode("")
    };

    private static final String TAG = ReflectiveAnalyticsTracker.class.getSimpleName();
    
    /**
     * Method taking an event name and a map of properties; null when the lookup failed.
     */
    private Method mapMethod;
    /**
     * Method taking an event name and a string array of properties; null when the lookup failed.
     */
    private Method arrayMethod;
    /**
     * Set once in the constructor and not changed afterwards.
     */
    private boolean available;

    /**
     * XORs each character with one of five key values chosen by its index modulo 5, so the keys
     * repeat every five characters; for example, indexes 1 and 6 use the same key. Applying the
     * same XOR twice gives back the input.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 15;
                    break;
                case 1:
                    key = 127;
                    break;
                case 2:
                    key = 27;
                    break;
                case 3:
                    key = 20;
                    break;
                default:
                    key = 98;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern returns the pooled instance, so equal results share one String object.
        return new String(chars).intern();
    }

    public ReflectiveAnalyticsTracker() {
        boolean logDebug = ReflectiveEventSink.debugMode;
        
        try {
            // Class.forName loads the class through the defining loader of this class. A missing
            // class only logs at info level, while a missing method is logged as an error.
            final Class<?> c = Class.forName(strings[4]);
            // getDeclaredMethod finds only methods declared on that class itself, not inherited
            // ones.
            mapMethod = c.getDeclaredMethod(strings[1], String.class, Map.class);
            arrayMethod = c.getDeclaredMethod(strings[0], String.class, String[].class);
            ApptimizeLogger.infoForced(TAG, strings[5]);
        } catch (ClassNotFoundException e) {
            ApptimizeLogger.infoForced(TAG, strings[2]);
            
        } catch (NoSuchMethodException e) {
            ApptimizeLogger.errorForced(TAG, strings[3]);
        }finally{
            // Because this is in finally, available is set on every path; a partial lookup, such
            // as finding the map method but not the array method, still leaves it false.
            available = (mapMethod != null && arrayMethod != null);
        }

        if(InstrumentationCounter.count != 0){
            ReflectiveEventSink.debugMode = !logDebug;
        }
    }

    @Override
    public boolean isAvailable() {
        return available;
    }

    @Override
    public String getName() {
        return strings[8];
    }

    @Override
    public void trackEvent(String eventName, Map<String, String> eventProperties) {
        // Returns without doing anything when the lookup failed.
        if(!available) return;
        
        try {
            // The null target means the method is invoked as a static method. An exception thrown
            // inside it arrives wrapped in InvocationTargetException and is logged, not rethrown,
            // while other runtime exceptions such as IllegalArgumentException propagate to the
            // caller.
            mapMethod.invoke(null, eventName, eventProperties);
        } catch (IllegalAccessException e) {
            ApptimizeLogger.errorForced(TAG, strings[7]);
        } catch (InvocationTargetException e) {
            ApptimizeLogger.errorForced(TAG, strings[6]);
        }
    }

    @Override
    public void trackEventArray(String eventName, String[] eventProperties) {
        if(!available) return;
        
        try {
            // Same invocation and error handling as trackEvent, using the array method.
            arrayMethod.invoke(null, eventName, eventProperties);
        } catch (IllegalAccessException e) {
            ApptimizeLogger.errorForced(TAG, strings[10]);
        } catch (InvocationTargetException e) {
            ApptimizeLogger.errorForced(TAG, strings[9]);
        }
    }
}
