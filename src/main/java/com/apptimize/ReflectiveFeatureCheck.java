/*
 * Turns on verbose logging in a client configuration when a public static no-argument method,
 * found by name on a class also loaded by name, returns true. enableIfSupported calls
 * isFeatureEnabled, which calls loadTargetClass. Each checked reflection failure is logged quietly
 * with its own message from strings and leaves the configuration unchanged.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectiveFeatureCheck {
    /**
     * Built once when the class loads; index 5 is the class name, index 4 the method name and
     * indices 0 to 3 the log messages, one per exception type.
     */
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };
    private static final String logTag = ReflectiveFeatureCheck.class.getSimpleName();

    /**
     * Signals an absent class with the checked ClassNotFoundException rather than a null return,
     * so callers must handle it.
     */
    static public Class<?> loadTargetClass() throws ClassNotFoundException {
        Class<?> targetClass = Class.forName(strings[5]);
        return targetClass;
    }

    static public boolean isFeatureEnabled() throws ClassNotFoundException, NoSuchMethodException,
            IllegalAccessException, InvocationTargetException {
        Class<?> targetClass = loadTargetClass();
        // getMethod matches only public methods with no parameters, inherited ones included;
        // invoking with a null receiver works only for a static method, and the cast unboxes the
        // returned Boolean.
        Method method = targetClass.getMethod(strings[4]);
        return (boolean) method.invoke(null);
    }

    static public void enableIfSupported(ClientConfig config) {
        try {
            // Only a true result touches storage; false keeps whatever log level was already set.
            if (isFeatureEnabled()) {
                config.getStorage().set(LogLevel.VERBOSE);
            }
        } catch(ClassNotFoundException e) {
            ApptimizeLogger.debugQuiet(logTag, strings[1], e);
        } catch(NoSuchMethodException e) {
            ApptimizeLogger.debugQuiet(logTag, strings[2], e);
        } catch(IllegalAccessException e) {
            ApptimizeLogger.debugQuiet(logTag, strings[3], e);
        } catch(InvocationTargetException e) {
            ApptimizeLogger.debugQuiet(logTag, strings[0], e);
        }
    }

    // XOR-decodes an obfuscated string literal.
    private static String decode(String encoded) {
        // Each character is XORed with one of five keys picked by its index modulo 5, so index 7
        // uses the case 2 key; an empty input yields an empty interned string.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 9;
                    break;
                case 1:
                    key = 31;
                    break;
                case 2:
                    key = 6;
                    break;
                case 3:
                    key = 31;
                    break;
                default:
                    key = 28;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
