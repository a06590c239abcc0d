/*
 * Logs a tag, then tells each of the manager's metadata listeners that the app was foregrounded
 * and whether metadata will be refreshed.
 */
package com.apptimize;

class MetadataForegroundNotifier extends InstrumentationCounter {

    private static final String TAG;

    static {
        // Decodes the obfuscated message.
        char[] chars = "".toCharArray();
        // XORs each char with keys 90, 97, 79, 53 and 51, chosen by index mod 5; index 4 uses the
        // default key 51.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 90;
                    break;
                case 1:
                    key = 97;
                    break;
                case 2:
                    key = 79;
                    break;
                case 3:
                    key = 53;
                    break;
                default:
                    key = 51;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        TAG = new String(chars).intern();
    }

    final ExperimentManager manager;
    /**
     * Passed unchanged to each listener's onApptimizeForegrounded.
     */
    final boolean willRefreshMetadata;

    MetadataForegroundNotifier(ExperimentManager manager, boolean willRefreshMetadata) {
        this.manager = manager;
        this.willRefreshMetadata = willRefreshMetadata;
    }

    @Override
    public void run() {
        // Read once before the loop; when it is true, only the first listener is notified.
        boolean flag = Event.flag;
        ReflectionLogger.log(TAG);
        for (Apptimize.MetadataStateChangedListener listener : manager.metadataListeners) {
            listener.onApptimizeForegrounded(willRefreshMetadata);
            if (flag) break;
        }
    }
}
