/*
 * Runs an Android message loop on its own thread and lets callers block until that loop's Looper
 * exists. createAndStart starts the thread and waits on a one-shot latch that run releases right
 * after Looper.prepare, so the looper field is set before the caller continues. run then stays
 * inside Looper.loop, which handles messages posted to that looper on this thread.
 */
package com.apptimize;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;

public class LooperThread extends Thread {
    // Strings are stored XOR-encoded and decoded on class load.
    private static final String[] strings = {
            decode(""), decode("")
    };

    /**
     * Counted down once in run after the looper is stored; a caller that has awaited it then reads
     * a set looper.
     */
    private final CountDownLatch readyLatch = new CountDownLatch(1);
    private Looper looper;

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 38;
                    break;
                case 1:
                    key = 78;
                    break;
                case 2:
                    key = 79;
                    break;
                case 3:
                    key = 25;
                    break;
                default:
                    key = 7;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static LooperThread createAndStart() {
        final LooperThread t = new LooperThread();
        t.startAndWait();
        return t;
    }

    private static final String TAG = LooperThread.class.getSimpleName();

    private LooperThread() {
        super(strings[0]);
    }

    LooperThread(Object owner) {
        this();
    }

    Looper awaitLooper() {
        try {
            readyLatch.await();
        } catch (InterruptedException e) {}
        return looper;
    }

    /**
     * Does not wait, so it can return null if called before run has prepared the looper.
     */
    public Looper getLooper() {
        return looper;
    }

    private void startAndWait() {
        start();

        try {
            readyLatch.await();
        } catch (InterruptedException e) {}

        ApptimizeLogger.debug(TAG, strings[1] + looper);
    }

    @Override
    public void run() {
        Looper.prepare();
        looper = Looper.myLooper();
        // Must come after the assignment, otherwise a waiter could wake and read a null looper.
        readyLatch.countDown();
        Looper.loop();
    }
    

}
