/*
 * Fetches a string from the Apptimize instance into an AtomicReference after two checks. If the
 * call guard exists and its logMessage returns true, the result is set to the empty string. If
 * there is no instance, the first message is logged and the reference is left untouched.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class ReturnStringTask extends InstrumentationCounter {
    final DeferredStringReader reader;
    final AtomicReference returnValue;
    /**
     * Index 1 is handed to the call guard, and index 0 is logged when there is no instance.
     */
    private final static String[] valueMessages = {decode(""), decode("")};

    ReturnStringTask(DeferredStringReader reader, AtomicReference returnValue) {
        this.reader = reader;
        this.returnValue = returnValue;
    }

    // Each character is XOR-ed with a key that repeats every five characters
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        // the length is checked first, so "" stays empty
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 28;
                    break;
                case 1:
                    key = 58;
                    break;
                case 2:
                    key = 53;
                    break;
                case 3:
                    key = 82;
                    break;
                default:
                    key = 85;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        // A null callGuard skips the guard. A true return from logMessage ends the run, after the
        // reference is set.
        if (Apptimize.callGuard != null && Apptimize.callGuard.logMessage(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, valueMessages[1])) {
            this.returnValue.set("");
            return;
        }
        // Without an instance, the reference keeps whatever value it already held.
        if (Apptimize.instance == null) {
            Apptimize.logMessage(valueMessages[0]);
            return;
        }
        this.returnValue.set(Apptimize.instance.queryString());
    }
}
