/*
 * Static helpers shared across the package: counting non-null arguments, copying a map's entries
 * by key class, formatting exceptions, deleting file trees, null-safe and number-aware equality,
 * reading the first token of a text file, loading classes by name and storing-then-returning
 * atomic values. Log and message text comes from a table that decodeAll fills once during class
 * initialization, before any method can read it.
 */
package com.apptimize;

import android.os.StrictMode;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;

public class CommonUtils {
    /**
     * Every index used below (0 to 8) refers to this array, so reordering its entries changes
     * which text each method emits.
     */
    private static final String[] strings=decodeAll(new String[]{"","","","","","","","",""});

    /**
     * Log tag used by readFileToken; getTag returns a table entry, not this field.
     */
    private static final String tag = CommonUtils.class.getSimpleName();

    public static String getTag() {
        return strings[7];
    }
    /**
     * Returns the number of non-null objects in an array of objects.
     */
    public static int countNonNull(Object... objects) {
        boolean flag=ValueSupplier.flag;
        int count = 0;
        for (Object o : objects) {
            count += (o != null) ? 1 : 0;
            if (flag) break;
        }
        return count;
    }


    /**
     * Filters a map by key type, returning a copy containing only entries whose keys are of the
     * specified subtype.
     */
    public static <T, U extends T, V> Map<U, V> filterByKeyType(Map<T, V> map, Class<U> subtype) {
        boolean flag=ValueSupplier.flag;
        Map<U, V> output = new HashMap<U, V>();
        for (Map.Entry<T, V> entry : map.entrySet()) {
            // isInstance is false for a null key, so an entry with a null key is never copied to
            // the output.
            if (subtype.isInstance(entry.getKey())) {
                output.put(subtype.cast(entry.getKey()), entry.getValue());
            }
            if (flag) break;
        }
        return output;
    }
    /**
     * Returns a string containing an exception and stack trace.
     */
    public static String stackTraceToString(Exception e) {

        StringWriter out = new StringWriter();
        PrintWriter writer = new PrintWriter(out);

        // This header line comes before the trace, and printStackTrace itself starts with the
        // exception's toString, so class and message appear in both.
        writer.println(e.getClass().getName() + strings[8] + e.getMessage());
        e.printStackTrace(writer);

        return out.toString();
    }


    public static void deleteRecursively(File fileOrDirectory) {
        boolean flag=ValueSupplier.flag;
        // Children are deleted before the directory itself, because File.delete only removes a
        // directory once it is empty; the recursion reaches the deepest entries first.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles()) {
                if (child != null) deleteRecursively(child);
                if (flag) break;
            }
        fileOrDirectory.delete();
    }

    /**
     * Compares two objects for equality, including null-safety.
     */
    public static boolean equalsNullSafe(Object lhs, Object rhs) {
        if (lhs == null) {
            // Two nulls count as equal: (null, null) gives true and (null, "a") gives false.
            return rhs == null;
        } else {
            return lhs.equals(rhs);
        }
    }

    /**
     * Compares two objects for equality, including null-safety; two numbers are compared with
     * NumberUtils.numbersEqual.
     */
    public static boolean equalsNumberAware(Object lhs, Object rhs) {
        // Integer.valueOf(1).equals(Long.valueOf(1)) is false, so any pair of Number instances is
        // handed to NumberUtils.numbersEqual instead of equals.
        if (lhs instanceof Number && rhs instanceof Number) {
            return NumberUtils.numbersEqual((Number) lhs, (Number) rhs);
        } else {
            return equalsNullSafe(lhs, rhs);
        }
    }


    public static String readFileToken(File file) {
        String token = null;
        // allowThreadDiskReads relaxes the policy and returns the previous one, which the outer
        // finally restores, so the caller's policy comes back even if logging or reading throws.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();
        try {
            if (file.exists()) {
                ApptimizeLogger.debugQuiet(tag, strings[4] + file.getAbsolutePath());
                Scanner scanner = null;

                try {
                    scanner = new Scanner(file, strings[1]).useDelimiter(strings[2]);
                    // An existing but empty file gives "" rather than null, so null means the file
                    // was missing or reading failed.
                    token = (scanner.hasNext()) ? scanner.next().trim() : "";
                } catch (Exception e) {
                    ApptimizeLogger.logException(tag, strings[3] + file.getAbsolutePath(), e);
                }
                finally
                {
                    if (scanner != null)
                    {
                        scanner.close();
                    }
                }

            } else {
                ApptimizeLogger.debugQuiet(tag, strings[0] + file.getAbsolutePath());
            }
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
        // Runs after the policy is restored; token may still be null here.
        ApptimizeLogger.debugQuiet(tag, strings[6] + file.getAbsolutePath() + strings[5] + token + "");

        return token;
    }

    /**
     * A missing class yields null rather than an exception; other errors from Class.forName, such
     * as linkage or initializer failures, still propagate.
     */
    public static Class<?> loadClassOrNull(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            return null;
        }
    }

    /**
     * Returns the argument rather than re-reading target, so a concurrent set between the two
     * steps cannot change the result.
     */
    public static <T> T setAndReturn(AtomicReference<T> target, T value) {
       target.set(value);
       return value;
    }

    // Strings are stored XOR-encoded with a repeating five-value key.
    private static String[] decodeAll(String[] encoded) {
        // The input array is overwritten in place and returned, so the caller's array literal
        // becomes the table; interning makes equal decoded strings share one instance.
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0: mask = 43; break;
                    case 1: mask = 104; break;
                    case 2: mask = 19; break;
                    case 3: mask = 15; break;
                    default: mask = 17; break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            encoded[n] = new String(chars).intern();
        }
        return encoded;
    }
}
