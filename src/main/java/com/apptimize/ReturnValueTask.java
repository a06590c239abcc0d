/*
 * Stores the result of the Apptimize instance's queryValue() in an AtomicReference, after two
 * checks. A present call guard whose logMessage returns true ends the run without writing
 * anything. A missing instance logs the first message and also leaves the reference unchanged.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class ReturnValueTask extends InstrumentationCounter {
    final ApptimizeCore core;
    final AtomicReference returnValue;
    /**
     * Index 1 is the message given to the call guard, and index 0 is logged when no instance
     * exists.
     */
    private final static String[] messages = {decode(""), decode("")};

    ReturnValueTask(ApptimizeCore core, AtomicReference returnValue) {
        this.core = core;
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
                    key = 107;
                    break;
                case 1:
                    key = 104;
                    break;
                case 2:
                    key = 74;
                    break;
                case 3:
                    key = 63;
                    break;
                default:
                    key = 40;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        // The guard runs only when callGuard is non-null. Unlike the string task, a true result
        // writes no value, so the caller sees the reference's earlier content.
        if (Apptimize.callGuard != null && Apptimize.callGuard.logMessage(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, messages[1])) {
            return;
        }
        if (Apptimize.instance == null) {
            Apptimize.logMessage(messages[0]);
            return;
        }
        // The instance is read from the static field at run time, not when the task is built.
        this.returnValue.set(Apptimize.instance.queryValue());
    }
}
