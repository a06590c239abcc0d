/*
 * Closes the connection's socket if one is open and then clears the field, logging any I/O or
 * runtime failure and passing it to the connection's listener.
 */
package com.apptimize;

import java.io.IOException;

class CloseConnectionTask extends InstrumentationCounter {
    private static final String[] messages = {"".intern(),"".intern()};

    final SocketConnection connection;

    CloseConnectionTask(final SocketConnection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        // A socket that is already closed or was never opened leaves nothing to do.
        if (connection.socket == null) {
            return;
        }

        try {
            connection.socket.close();
            // The field is cleared only after a successful close, so a failed close keeps the old
            // socket.
            connection.socket = null;
        } catch (final IOException e) {
            ApptimizeLogger.debugQuiet(SocketConnection.TAG, messages[0], e);
            connection.listener.onError(e);
        } catch (final RuntimeException e) {
            ApptimizeLogger.debugQuiet(SocketConnection.TAG, messages[1], e);
            connection.listener.onError(e);
        }
    }
}
