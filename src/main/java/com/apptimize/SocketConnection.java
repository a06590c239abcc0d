/*
 * A WebSocket client over a raw socket. open hands the work to a task on Scheduling.executor, and
 * connect dials the endpoint, performs the HTTP upgrade, reports onComplete and then loops in read
 * until a close frame arrives. Outgoing frames are built by frame and queued on one writer thread.
 * Text, pong replies and the close frame are therefore written in the order they were submitted.
 * The socket field is shared between the connecting thread and the writer.
 */
package com.apptimize;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The device's side of the live link: a WebSocket (RFC 6455) client over a plain {@link Socket}. The device connects
 * out; whole frames are written one at a time under {@link #writeLock}; what arrives goes to the {@link Callback}.
 */
class SocketConnection {
    static final String TAG = SocketConnection.class.getSimpleName();
    /**
     * This timeout applies to the TCP connect only; no read timeout is set anywhere here.
     */
    static final int CONNECT_TIMEOUT_MS = 15000;
    /**
     * Appended to the client key before hashing, as RFC 6455 defines, to form the expected accept
     * value.
     */
    private static final String WEBSOCKET_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    /**
     * The one source for both the handshake nonce and every frame mask.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Hears the link open, its text and binary messages, its close (code and reason) and its errors. */
    interface Callback {
        void onComplete();

        void onText(String text);

        void onBytes(byte[] data);

        void onClose(int code, String reason);

        void onError(Exception error);
    }

    final Object writeLock = new Object();
    final Callback listener;
    final String endpoint;
    /**
     * volatile because it is assigned on the connecting thread and may be read by tasks running on
     * the writer thread.
     */
    volatile Socket socket;
    /**
     * A single daemon thread, so queued writes run one after another and never keep the process
     * alive.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        return thread;
    });

    SocketConnection(String endpoint, Callback listener) {
        this.endpoint = endpoint;
        this.listener = listener;
    }

    /** Connects and reads on a background thread until the link closes. */
    void open() {
        Scheduling.executor.submit(new ConnectionErrorTask(this));
    }

    void sendText(String text) {
        // A text message is always sent as a single final frame with opcode 1, whatever its
        // length.
        writer.submit(new FrameWriteTask(this, frame(1, text.getBytes(StandardCharsets.UTF_8))));
    }

    void close() {
        writer.submit(new FrameWriteTask(this, frame(8, new byte[] {3, (byte) 232})));
        writer.submit(new CloseConnectionTask(this));
        // shutdown still runs the two queued tasks in order but rejects later submits. A sendText
        // after close therefore throws RejectedExecutionException.
        writer.shutdown();
    }

    void connect() throws Exception {
        URI uri = new URI(endpoint.contains("://") ? endpoint : "ws://" + endpoint);
        if (uri.getHost() == null) {
            throw new IOException(endpoint);
        }
        Socket connected = new Socket();
        connected.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 80 : uri.getPort()), CONNECT_TIMEOUT_MS);
        // Assigned before the handshake, so the field is set even if the upgrade then fails.
        socket = connected;
        DataInputStream input = new DataInputStream(connected.getInputStream());
        // onComplete fires only after a successful handshake. read then blocks this thread until a
        // close frame arrives or an I/O error is thrown.
        handshake(uri, connected.getOutputStream(), input);
        listener.onComplete();
        read(input);
    }

    private void handshake(URI uri, OutputStream output, InputStream input) throws Exception {
        byte[] nonce = new byte[16];
        RANDOM.nextBytes(nonce);
        // 16 random bytes encode to a 24-character Base64 key.
        String key = Base64.getEncoder().encodeToString(nonce);
        // A null or empty path is sent as "/".
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        String request = "GET " + path + " HTTP/1.1\r\nHost: " + uri.getHost() + ":" + uri.getPort()
                + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: " + key
                + "\r\nSec-WebSocket-Version: 13\r\n\r\n";
        synchronized (writeLock) {
            output.write(request.getBytes(StandardCharsets.US_ASCII));
            output.flush();
        }
        // The first line is the status line. Header lines follow until the blank line that ends
        // them, and only Sec-WebSocket-Accept is kept, matched without regard to case.
        String status = readLine(input);
        String accept = null;
        for (String line = readLine(input); !line.isEmpty(); line = readLine(input)) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Sec-WebSocket-Accept")) {
                accept = line.substring(colon + 1).trim();
            }
        }
        // The upgrade succeeds only with a " 101" status and a matching accept value. A missing
        // header leaves accept null, which never matches.
        if (!status.contains(" 101") || !acceptFor(key).equals(accept)) {
            throw new IOException(status);
        }
    }

    static String acceptFor(String key) throws Exception {
        // SHA-1 gives 20 bytes, which Base64 turns into 28 characters.
        byte[] digest = MessageDigest.getInstance("SHA-1").digest((key + WEBSOCKET_GUID).getBytes(StandardCharsets.US_ASCII));
        return Base64.getEncoder().encodeToString(digest);
    }

    private static String readLine(InputStream input) throws IOException {
        StringBuilder line = new StringBuilder();
        // Each byte is taken as one char up to '\n', and '\r' is dropped. End of stream before
        // '\n' throws EOFException, which also ends the handshake.
        for (int c = input.read(); c != '\n'; c = input.read()) {
            if (c < 0) {
                throw new EOFException();
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private void read(DataInputStream input) throws IOException {
        java.io.ByteArrayOutputStream message = new java.io.ByteArrayOutputStream();
        int messageType = 0;
        while (true) {
            int head = input.readUnsignedByte();
            int second = input.readUnsignedByte();
            // The low four bits of the first byte are the opcode and its top bit is FIN. In the
            // second byte, the top bit says the payload is masked and the low seven bits give the
            // length.
            int opcode = head & 0x0F;
            long length = second & 0x7F;
            // 126 means a 16-bit length follows and 127 a 64-bit one. For example, a length byte
            // of 0x7E followed by 0x01 0x2C gives a length of 300.
            if (length == 126) {
                length = input.readUnsignedShort();
            } else if (length == 127) {
                length = input.readLong();
            }
            byte[] mask = null;
            if ((second & 0x80) != 0) {
                mask = new byte[4];
                input.readFully(mask);
            }
            byte[] payload = new byte[(int) length];
            input.readFully(payload);
            // A masked payload is unmasked by XOR with the four mask bytes in turn, so byte i uses
            // mask[i % 4].
            for (int i = 0; mask != null && i < payload.length; i++) {
                payload[i] ^= mask[i % 4];
            }
            if (opcode == 8) {
                // The close code is the first two payload bytes, big-endian; for example, 0x0F
                // 0xA0 gives 4000. It is 1005 when the frame carries no code, and any bytes after
                // the code are the UTF-8 reason.
                int code = payload.length >= 2 ? ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF) : 1005;
                String reason = payload.length > 2 ? new String(payload, 2, payload.length - 2, StandardCharsets.UTF_8) : "";
                listener.onClose(code, reason);
                return;
            } else if (opcode == 9) {
                // A ping (opcode 9) is answered with a pong (opcode 10) carrying the same payload,
                // queued on the writer thread.
                writer.submit(new FrameWriteTask(this, frame(10, payload)));
            } else if (opcode == 0 || opcode == 1 || opcode == 2) {
                // A text (1) or binary (2) frame starts a new message, and a continuation (0)
                // appends to the current one. Pongs and any other opcodes are ignored.
                if (opcode != 0) {
                    messageType = opcode;
                    message.reset();
                }
                message.write(payload);
                // When FIN is set, the collected bytes are delivered as text for opcode 1 and as
                // bytes otherwise. The buffer is reset only when the next message starts.
                if ((head & 0x80) != 0) {
                    if (messageType == 1) {
                        listener.onText(new String(message.toByteArray(), StandardCharsets.UTF_8));
                    } else {
                        listener.onBytes(message.toByteArray());
                    }
                }
            }
        }
    }

    /** One whole client frame: final, masked, with the given opcode. */
    static byte[] frame(int opcode, byte[] payload) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // FIN is always set. The 0x80 bit in the length byte marks the payload as masked, which
        // every client frame must be.
        out.write(0x80 | opcode);
        // For example, a 300-byte payload gets the marker 126 and the bytes 0x01 0x2C, so with the
        // 4 mask bytes and the payload the frame is 2+2+4+300 = 308 bytes.
        if (payload.length < 126) {
            out.write(0x80 | payload.length);
        } else if (payload.length < 65536) {
            out.write(0x80 | 126);
            out.write(payload.length >> 8);
            out.write(payload.length);
        } else {
            out.write(0x80 | 127);
            for (int shift = 56; shift >= 0; shift -= 8) {
                out.write((int) ((long) payload.length >> shift));
            }
        }
        // Each frame gets a fresh random mask.
        byte[] mask = new byte[4];
        RANDOM.nextBytes(mask);
        out.write(mask, 0, 4);
        for (int i = 0; i < payload.length; i++) {
            out.write(payload[i] ^ mask[i % 4]);
        }
        return out.toByteArray();
    }
}
