/*
 * Writes one prepared frame to the connection's socket and flushes it, holding the connection's
 * write lock for the whole write and flush.
 */
package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;

class FrameWriteTask extends InstrumentationCounter {
    final SocketConnection connection;
    final byte[] frame;

    FrameWriteTask(final SocketConnection connection, final byte[] frame) {
        this.connection = connection;
        this.frame = frame;
    }

    @Override
    public void run() {
        try {
            synchronized (this.connection.writeLock) {
                // When the connection has no socket, the frame is dropped without any callback.
                if (this.connection.socket == null) {
                    return;
                }

                final OutputStream os = this.connection.socket.getOutputStream();
                os.write(this.frame);
                os.flush();
            }
        } catch (final IOException e) {
            this.connection.listener.onError(e);
        } catch (final RuntimeException e) {
            this.connection.listener.onError(e);
        }
    }
}
