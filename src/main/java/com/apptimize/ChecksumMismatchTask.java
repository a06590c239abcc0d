/*
 * Reports a checksum mismatch found by a ChecksumCheckTask. It looks up the current process name
 * and logs a warning built from the task's name, that process name and both checksums. It then
 * queues a MismatchCallback on the bridge's executor. The format string is built once, when the
 * class loads.
 */
package com.apptimize;

class ChecksumMismatchTask extends InstrumentationCounter {
    final ChecksumCheckTask checkTask;
    /**
     * The format receives four arguments in this order: name, process name, message checksum, own
     * checksum.
     */
    private final static String checksumFormat = decode("");

    ChecksumMismatchTask(ChecksumCheckTask checkTask) {
        this.checkTask = checkTask;
    }

    // Each character is XOR-ed with a key that repeats every five characters
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) { // was a do/while that read chars[0] of an empty string
            int key;
            switch (index % 5) {
                case 0:
                    key = 52;
                    break;
                case 1:
                    key = 5;
                    break;
                case 2:
                    key = 107;
                    break;
                case 3:
                    key = 15;
                    break;
                default:
                    key = 33;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        // The process name is read once and passed to both the log line and the callback, so the
        // two agree.
        final String currentProcessName = AppUtils.getCurrentProcessName(this.checkTask.bridge.context);
        ApptimizeLogger.warning(ServiceBridge.TAG, String.format(checksumFormat, this.checkTask.name, currentProcessName, this.checkTask.msgChecksum, this.checkTask.myChecksum));
        // LogLevel.DEFAULT goes to the executor together with the callback, which carries this
        // task and the process name.
        this.checkTask.bridge.executor.execute(LogLevel.DEFAULT, new MismatchCallback(this, currentProcessName));
    }
}
