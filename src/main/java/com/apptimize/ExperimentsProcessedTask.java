/*
 * Logs a tag through ReflectionLogger, then calls onExperimentsProcessed on the listeners in the
 * given list, in list order.
 */
package com.apptimize;

import java.util.List;

class ExperimentsProcessedTask extends InstrumentationCounter {

    private static final String TAG;

    static {
        // Decodes the obfuscated message.
        char[] chars = "".toCharArray();
        // XORs each char with keys 62, 99, 41, 82 and 125, chosen by index mod 5; index 6 gives 6
        // % 5 = 1, which selects key 99.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 62;
                    break;
                case 1:
                    key = 99;
                    break;
                case 2:
                    key = 41;
                    break;
                case 3:
                    key = 82;
                    break;
                default:
                    key = 125;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        TAG = new String(chars).intern();
    }

    final ExperimentManager manager;
    final List listenersCopy;

    ExperimentsProcessedTask(ExperimentManager manager, List listenersCopy) {
        this.manager = manager;
        this.listenersCopy = listenersCopy;
    }

    @Override
    public void run() {
        // Event.flag is read once before the loop; when it is true, only the first listener is
        // called.
        boolean flag = Event.flag;
        ReflectionLogger.log(TAG);
        // The raw list is cast to the listener type, so an element of another type fails with
        // ClassCastException when it is reached.
        for (Apptimize.OnExperimentsProcessedListener listener : (List<Apptimize.OnExperimentsProcessedListener>) listenersCopy) {
            listener.onExperimentsProcessed();
            if (flag) break;
        }
    }

}
