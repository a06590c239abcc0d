/*
 * Runnable that runs a ParentPostRunnable built around itself through SafeRunner's named entry,
 * using the pairing manager's log tag and this class's tag string.
 */
package com.apptimize;

class ParentPostTask extends InstrumentationCounter {
    private static final String tag = new java.lang.String("".toCharArray()).intern();
    final DevicePairingManager manager;

    ParentPostTask(final DevicePairingManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        SafeRunner.runNamed(DevicePairingManager.logTag, new ParentPostRunnable(this), tag);
    }
}
