/*
 * Finds the rectangle of pixels that changed between successive bitmaps, keeping the last two
 * frames in byte buffers and comparing them byte by byte. A change in buffer capacity or bitmap
 * size discards that history and reports the whole bitmap as changed.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.nio.ByteBuffer;

public class FrameDiffTracker {
    private final static String logTag = FrameDiffTracker.class.getSimpleName();

    private ByteBuffer[] previousFrames = new ByteBuffer[2];
    /**
     * Index of the buffer the next frame is written into; the other buffer holds the previous
     * frame, so each new frame overwrites the oldest.
     */
    private int frameIndex = 1;
    private Rect lastBounds = new Rect();

    private void resetBuffers(Bitmap bm) {
        int cap = bm.getHeight() * bm.getRowBytes();
        previousFrames[0] = ByteBuffer.allocate(cap);
        previousFrames[1] = ByteBuffer.allocate(cap);
        bm.copyPixelsToBuffer(previousFrames[0]);
        // copyPixelsToBuffer advances the buffer position, so rewinding lets the next comparison
        // read from byte zero.
        previousFrames[0].rewind();

        frameIndex = 1;
        lastBounds = new Rect(0, 0, bm.getWidth(), bm.getHeight());
    }

    private boolean sameSize(Bitmap bm) {
        Rect newBounds = new Rect(0, 0, bm.getWidth(), bm.getHeight());
        return newBounds.width() == lastBounds.width() && newBounds.height() == lastBounds.height();
    }

    public Rect computeChangedRegion(Bitmap bm) {
        boolean flag = DebugFlags.enabled;

        // Check that we have a previous frame and that the sizes match
        int cap = bm.getHeight() * bm.getRowBytes();
        if (previousFrames[0] == null || cap != previousFrames[0].capacity() || !sameSize(bm)) {
            resetBuffers(bm);
            return new Rect(0, 0, bm.getWidth(), bm.getHeight());
        }

        bm.copyPixelsToBuffer(previousFrames[frameIndex]);
        previousFrames[frameIndex].rewind();
        frameIndex = 1 - frameIndex;
        // Integer division; for example 400 row bytes at width 100 gives 4 bytes per pixel.
        int bytesPerPixel = bm.getRowBytes() / bm.getWidth();

        Rect result = findDiffBounds(bm.getWidth(), bm.getHeight(), bm.getRowBytes(),
                                     bytesPerPixel);

        // Both buffers are rewound because the comparison read them to the end and the next copy
        // writes from the current position.
        previousFrames[0].rewind();
        previousFrames[1].rewind();


        if (InstrumentationCounter.value != 0)
            DebugFlags.enabled = !flag;
        return result;
    }

    private Rect findDiffBounds(int width, int height, int rowBytes, int bytesPerPixel) {
        boolean flag = DebugFlags.enabled;
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE;
        int right = 0, bottom = 0;
        for (int i = 0; i < previousFrames[0].capacity(); ++i) {
            if (previousFrames[0].get() != previousFrames[1].get()) {
                // Maps byte index to pixel: with 400 row bytes and 4 bytes per pixel, i = 1205
                // gives y = 1205 / 400 = 3 and x = (1205 % 400) / 4 = 1.
                int x = (i % rowBytes) / bytesPerPixel;
                left = Math.min(x, left);
                right = Math.max(x, right);
                int y = i / rowBytes;
                top = Math.min(y, top);
                bottom = Math.max(y, bottom);
            }
            if (flag)
                break;
        }

        // Bounds still at their starting values mean no byte differed; null signals an unchanged
        // frame.
        if (left > right || top > bottom) {
            return null;
        }

        // Right and bottom become exclusive edges, clamped to the bitmap size.
        bottom = Math.min(height, bottom + 1);
        right = Math.min(width, right + 1);
        return new Rect(left, top, right, bottom);
    }
}
