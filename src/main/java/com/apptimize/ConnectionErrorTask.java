/*
 * Runs the connection's connect step and turns each kind of failure into a listener callback:
 * connect, socket, end-of-stream and TLS failures become a close with code 0 and a message for
 * that case, while any other exception goes to onError.
 */
package com.apptimize;

import java.io.EOFException;
import java.net.ConnectException;
import java.net.SocketException;

import javax.net.ssl.SSLException;

class ConnectionErrorTask extends InstrumentationCounter {
    private static final String[] messages = {"".intern(),"".intern(),"".intern(),"".intern(),"".intern(),"".intern(),"".intern(),"".intern(),"".intern()};

    final SocketConnection connection;

    ConnectionErrorTask(final SocketConnection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        try {
            try {
                // ConnectException must stay ahead of SocketException, its superclass, and each
                // specific handler must stay ahead of the final Exception catch, or the compiler
                // rejects the unreachable clauses.
                this.connection.connect();
            } catch (final ConnectException e) {
                this.connection.listener.onClose(0, messages[2]);
            } catch (final SocketException e) {
                ApptimizeLogger.debugQuiet(SocketConnection.TAG, messages[1], e);
                this.connection.listener.onClose(0, messages[6]);
            } catch (final EOFException e) {
                // Unlike the other cases, end-of-stream is logged without the exception object.
                ApptimizeLogger.debug(SocketConnection.TAG, messages[8]);
                this.connection.listener.onClose(0, messages[7]);
            } catch (final SSLException e) {
                ApptimizeLogger.debugQuiet(SocketConnection.TAG, messages[4], e);
                this.connection.listener.onClose(0, messages[3]);
            } catch (final Exception e) {
                ApptimizeLogger.debugQuiet(SocketConnection.TAG, messages[0], e);
                this.connection.listener.onError(e);
            }
        } catch (final RuntimeException e) {
            // Failures raised while handling the error above
            ApptimizeLogger.errorForcedQuiet(SocketConnection.TAG, messages[5], e);
        }
    }
}
