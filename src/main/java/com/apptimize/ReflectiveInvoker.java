/*
 * Wraps one reflective call as a ValueSupplier: get logs the method, receiver and arguments under
 * a fixed tag, then returns whatever SdkController.invokeOriginal produces for the same values.
 */
package com.apptimize;

import java.lang.reflect.Method;

final class ReflectiveInvoker extends ValueSupplier {

    final Method method;
    final Object thisObj;
    final Object[] args;
    /**
     * Held unchanged and handed to invokeOriginal along with the arguments.
     */
    final Object result;

    private static final String logTag = decode("");

    ReflectiveInvoker(Method method, Object thisObj, Object[] args, Object result) {
        this.method = method;
        this.thisObj = thisObj;
        this.args = args;
        this.result = result;
    }

    @Override
    public Object get() {

        ReflectionLogger.logInvocation(logTag, this.method, this.thisObj, this.args);
        // Arguments go as receiver, method, result, args, an order different from the
        // constructor's.
        return SdkController.invokeOriginal(this.thisObj, this.method, this.result, this.args);
    }

    // XORs each character with a five-value rotating key
    private static String decode(String encoded) {
        // Key choice repeats every five characters, so index 3 and index 8 both use key 49.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 4;
                    break;
                case 1:
                    key = 20;
                    break;
                case 2:
                    key = 45;
                    break;
                case 3:
                    key = 49;
                    break;
                default:
                    key = 100;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
