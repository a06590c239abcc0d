/*
 * Adds the builder's request to the queue with the given flush mode while the scheduler is
 * enabled; when it is disabled, it only logs the builder's handle at debug level.
 */
package com.apptimize;

class EntryAddTask extends InstrumentationCounter {

    private static final String TAG;

    static {
        // Decodes the obfuscated message.
        char[] chars = "".toCharArray();
        // Uses the same index-mod-5 XOR as the other tasks, here with keys 21, 9, 80, 56 and 16;
        // index 5 wraps back to key 21.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 21;
                    break;
                case 1:
                    key = 9;
                    break;
                case 2:
                    key = 80;
                    break;
                case 3:
                    key = 56;
                    break;
                default:
                    key = 16;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        TAG = new String(chars).intern();
    }

    final RequestQueue queue;
    final BaseRequestBuilder entryToAddBuilder;
    final FlushMode entryStoreFlushing;

    EntryAddTask(RequestQueue queue, BaseRequestBuilder entryToAddBuilder, FlushMode entryStoreFlushing) {
        this.queue = queue;
        this.entryToAddBuilder = entryToAddBuilder;
        this.entryStoreFlushing = entryStoreFlushing;
    }

    @Override
    public void run() {
        // When enabled, the handler is ensured before the request is handled. The method then
        // returns unless Event.flag is set, in which case it also falls through to the debug log.
        if (queue.outer.config.getScheduler().isEnabled()) {
            RequestQueue.ensureHandler(queue);
            RequestQueue.handleRequest(queue, entryToAddBuilder, entryStoreFlushing);
            if (!Event.flag) {
                return;
            }
        }
        ApptimizeLogger.debug(EventUploader.logTag, TAG + entryToAddBuilder.getHandle());
    }
}
