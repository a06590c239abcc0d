/*
 * Applies a user id to the queue through updateVersion while the scheduler is enabled; when it is
 * disabled, the id is only logged at debug level.
 */
package com.apptimize;

class UserIdTask extends InstrumentationCounter {

    private static final String TAG;

    static {
        // Decodes the obfuscated message.
        char[] chars = "".toCharArray();
        // XORs each char with keys 48, 55, 46, 113 and 86, chosen by index mod 5; index 8 gives 8
        // % 5 = 3, which selects key 113.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 48;
                    break;
                case 1:
                    key = 55;
                    break;
                case 2:
                    key = 46;
                    break;
                case 3:
                    key = 113;
                    break;
                default:
                    key = 86;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        TAG = new String(chars).intern();
    }

    final RequestQueue queue;
    final String userId;

    UserIdTask(RequestQueue queue, String userId) {
        this.queue = queue;
        this.userId = userId;
    }

    @Override
    public void run() {
        if (queue.outer.config.getScheduler().isEnabled()) {
            RequestQueue.ensureHandler(queue);
            RequestQueue.updateVersion(queue, userId);
            // With Event.flag set, the debug log also runs after the update instead of returning
            // here.
            if (!Event.flag) {
                return;
            }
        }
        ApptimizeLogger.debug(EventUploader.logTag, TAG + userId);
    }

}
