/*
 * Logs a tag string through ReflectionLogger, then tells one enrollment listener that the given
 * test was enrolled.
 */
package com.apptimize;

class EnrolledNotifier extends InstrumentationCounter {

    private static final String TAG;

    static {
        // Decodes the obfuscated message.
        char[] chars = "".toCharArray();
        // XORs each char with a key chosen by its index mod 5; index 3 gives key 117, and index 9
        // gives 9 % 5 = 4, the default key 32.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 65;
                    break;
                case 1:
                    key = 65;
                    break;
                case 2:
                    key = 78;
                    break;
                case 3:
                    key = 117;
                    break;
                default:
                    key = 32;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        TAG = new String(chars).intern();
    }

    final ExperimentManager manager;
    final Apptimize.OnTestEnrollmentChangedListener listenerCopy;
    final ApptimizeTestInfo testInfo;

    EnrolledNotifier(ExperimentManager manager,
                     Apptimize.OnTestEnrollmentChangedListener listener,
                     ApptimizeTestInfo testInfo) {
        this.manager = manager;
        this.listenerCopy = listener;
        this.testInfo = testInfo;
    }

    @Override
    public void run() {
        // The log call comes first, so the tag is logged even if the listener then throws.
        ReflectionLogger.log(TAG);
        listenerCopy.onEnrolledInTest(testInfo);
    }

}
