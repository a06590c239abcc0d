/*
 * Clears the store's fetched metadata, etag and URL hash, then reports the fetch state to the
 * store's listeners. ConfigStore.reload runs it just before a refresh.
 */
package com.apptimize;

class ConfigResetTask extends InstrumentationCounter {

    private static final String TAG;

    static {
        // Decodes the obfuscated message.
        char[] chars = "".toCharArray();
        // Each character is XORed with a key chosen by its index modulo 5, and the resulting
        // string is interned as TAG.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 60;
                    break;
                case 1:
                    key = 30;
                    break;
                case 2:
                    key = 22;
                    break;
                case 3:
                    key = 93;
                    break;
                default:
                    key = 17;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        TAG = new String(chars).intern();
    }

    final ConfigStore store;

    ConfigResetTask(ConfigStore store) {
        this.store = store;
    }

    @Override
    public void run() {
        // TAG is logged as the message, under ConfigStore.TAG.
        ApptimizeLogger.debugForced(ConfigStore.TAG, TAG);
        // With the etag cleared, the next metadata request sends no If-None-Match header, so it
        // cannot get a 304 for the old copy.
        store.data.reset();
        store.update();
    }
}
