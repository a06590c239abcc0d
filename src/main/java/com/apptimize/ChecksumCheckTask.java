/*
 * Holds a name and two checksums for a ServiceBridge. When run, it hands itself to a
 * ChecksumMismatchTask that runs under SafeRunner with the bridge's log tag.
 */
package com.apptimize;

class ChecksumCheckTask extends InstrumentationCounter {
    final ServiceBridge bridge;
    final String name;
    final long msgChecksum;
    final long myChecksum;

    ChecksumCheckTask(ServiceBridge bridge, String name, long msgChecksum, long myChecksum) {
        this.bridge = bridge;
        this.name = name;
        this.msgChecksum = msgChecksum;
        this.myChecksum = myChecksum;
    }

    @Override
    public void run() {
        SafeRunner.run(ServiceBridge.TAG, new ChecksumMismatchTask(this));
    }
}
