/*
 * Flushes the primary stream and then the secondary stream of an EventStreams. Each stream is
 * locked while it is flushed, and any exception is logged, not thrown. Afterwards the task clears
 * the flushScheduled flag on the streams. The two log messages are built once, when the class
 * loads.
 */
package com.apptimize;

class FlushStreamsTask extends InstrumentationCounter {
    final EventStreams streams;
    /**
     * Index 0 is logged for a failure of the primary stream and index 1 for the secondary stream.
     */
    private final static String[] flushMessages = {decode(""), decode("")};

    FlushStreamsTask(EventStreams streams) {
        this.streams = streams;
    }

    // Each character is XOR-ed with a key that repeats every five characters
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) { // was a do/while that wrote chars[0] of an empty entry
            int key;
            switch (index % 5) {
                case 0:
                    key = 75;
                    break;
                case 1:
                    key = 101;
                    break;
                case 2:
                    key = 19;
                    break;
                case 3:
                    key = 116;
                    break;
                default:
                    key = 74;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        // A null stream is skipped. Locking on the stream object excludes other code that
        // synchronizes on the same stream.
        if (this.streams.primaryStream != null) {
            synchronized (this.streams.primaryStream) {
                try {
                    this.streams.primaryStream.flush();
                } catch (Exception e) {
                    ApptimizeLogger.errorForced(EventStreams.TAG, flushMessages[0], e);
                }
            }
        }
        if (this.streams.secondaryStream != null) {
            synchronized (this.streams.secondaryStream) {
                try {
                    this.streams.secondaryStream.flush();
                } catch (Exception e) {
                    ApptimizeLogger.errorForced(EventStreams.TAG, flushMessages[1], e);
                }
            }
        }
        // This runs even when a flush threw, since both exceptions are caught above.
        this.streams.flushScheduled = false;
    }
}
