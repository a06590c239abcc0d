package com.apptimize;

class ChecksumCheckTask extends InstrumentationCounter {
    final ServiceBridge bridge;
    final String name;
    final long msgChecksum;
    final long myChecksum;

    ChecksumCheckTask(ServiceBridge paramServiceBridge, String paramString, long paramLong1, long paramLong2) {
        this.bridge = paramServiceBridge;
        this.name = paramString;
        this.msgChecksum = paramLong1;
        this.myChecksum = paramLong2;
    }

    @Override
    public void run() {
        SafeRunner.run(ServiceBridge.TAG, new ChecksumMismatchTask(this));
    }
}
