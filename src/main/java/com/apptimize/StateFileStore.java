/*
 * Reads small UTF-8 files in the app's files directory, each paired with its last-modified time.
 * readState deletes a file after a successful read, while readSecondaryState leaves it in place.
 * Both go through read, which lets this thread read the disk under StrictMode and records I/O
 * errors on the client config's storage when there is one.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * StateStore's state files: each holds a value, and its time is the file's last change. The state of the last
 * run is read once: reading it deletes it; the secondary state is only read.
 */
final class StateFileStore {
    private StateFileStore() {
    }

    static File getDirectory(Context context) {
        return context.getFilesDir();
    }

    static File getFile(Context context, String name) {
        return new File(getDirectory(context), name);
    }

    static TimedValue readState(Context context, ClientConfig config, String name) {
        TimedValue state = read(context, config, name);
        if (state != null) {
            // The file is deleted only when read returned a value, so a missing or unreadable file
            // is left as it is; the result of delete is ignored.
            getFile(context, name).delete();
        }
        return state;
    }

    static TimedValue readSecondaryState(Context context, ClientConfig config, String name) {
        return read(context, config, name);
    }

    private static TimedValue read(Context context, ClientConfig config, String name) {
        // The disk-read exemption is undone in the outer finally on every path, including the
        // early return and the catch.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        try {
            File file = getFile(context, name);
            // A missing file or a directory gives null without an error.
            if (!file.isFile()) {
                return null;
            }
            byte[] bytes = new byte[(int) file.length()];
            FileInputStream in = new FileInputStream(file);
            try {
                int read = 0;
                // read may return fewer bytes than asked for, so it is called again until the
                // buffer is full or the stream ends.
                while (read < bytes.length) {
                    int n = in.read(bytes, read, bytes.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
            } finally {
                in.close();
            }
            // The file's last-modified time becomes the value's time.
            return new TimedValue(new Date(file.lastModified()), new String(bytes, StandardCharsets.UTF_8));
        } catch (IOException e) {
            // With a null config the error is dropped, and null is returned either way.
            if (config != null) {
                config.getStorage().record(LogLevel.ERROR, e);
            }
            return null;
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }
}
