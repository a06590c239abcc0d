/*
 * A LockFile that holds an exclusive lock on a file and writes the current process id into it.
 * acquire opens the file, blocks until the channel lock is granted, then replaces the file's
 * contents with the pid. release closes the stream, which frees the lock. If no stream is open,
 * release only logs an error.
 */
package com.apptimize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class PidLockFile extends LockFile {

    private static final String notOpenMessage = decode("");
    private FileOutputStream stream;
    private File file;

    public PidLockFile(File file) {
        this.file = file;
    }

    @Override
    public void acquire() {
        try {
            // Append mode stops the open from truncating the file before the lock is held, so
            // another holder's pid is not wiped. truncate(0) clears the contents only once the
            // lock is granted.
            stream = new FileOutputStream(file, true);
            stream.getChannel().lock();
            stream.getChannel().truncate(0);
            // The writer is flushed but never closed, because closing it would close the
            // underlying stream and its channel, releasing the lock.
            final OutputStreamWriter dataOut = new OutputStreamWriter(stream);
            dataOut.write(String.valueOf(android.os.Process.myPid()));
            dataOut.flush();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void release() throws IOException {
        if (stream == null) {
            ApptimizeLogger.error(LockFile.TAG, notOpenMessage);
        } else {
            stream.close();
            // Clearing the field makes a second release log the error instead of closing the
            // stream again.
            stream = null;
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /** XORs each character with a five-value repeating key. */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 8;
                    break;
                case 1:
                    key = 20;
                    break;
                case 2:
                    key = 75;
                    break;
                case 3:
                    key = 73;
                    break;
                default:
                    key = 13;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
