/*
 * An immutable record of four bounds (left, top, right, bottom) plus an index, with -1 marking an
 * unknown value. fromReflection looks up four fields on a class by the names in the decoded
 * fieldNames table. It calls the given method once per Field, expects an Integer back each time,
 * and packs the four results with the caller's index. EMPTY and empty(index) both give bounds of
 * -1; EMPTY also has index -1.
 */
package com.apptimize;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

class LayoutMetrics {
    public static final LayoutMetrics EMPTY;

    public final int left;
    public final int top;
    public final int right;
    public final int bottom;
    public final int index;

    private static final String[] fieldNames;

    static {
        String decoded[] = new String[]{decode(""), decode(""), decode(""),
                decode("")};
        fieldNames = new String[]{decoded[0], decoded[1], decoded[2], decoded[3]};
        EMPTY = new LayoutMetrics(-1, -1, -1, -1, -1);
    }

    public LayoutMetrics(int left, int top, int right, int bottom, int index) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.index = index;
    }

    public static LayoutMetrics fromReflection(Class<?> cls, Method intMethod, int index) {
        try {
            // The flag is read once at entry. The counter below is bumped only if eventCount was
            // non-zero at that moment and all four calls then succeeded.
            final boolean traceEnabled = com.apptimize.BaseMethodHandler.eventCount != 0;
            final Field left = ReflectionHelper.findField(cls, fieldNames[0]);
            final Field top = ReflectionHelper.findField(cls, fieldNames[1]);
            final Field right = ReflectionHelper.findField(cls, fieldNames[3]);
            final Field bottom = ReflectionHelper.findField(cls, fieldNames[2]);

            // invoke treats the Field as the receiver and passes no arguments, so intMethod must
            // be a no-argument method callable on a Field. The Integer cast throws if the result
            // is null or not an Integer.
            int leftInt = (Integer) intMethod.invoke(left);
            int topInt = (Integer) intMethod.invoke(top);
            int rightInt = (Integer) intMethod.invoke(right);
            int bottomInt = (Integer) intMethod.invoke(bottom);

            final LayoutMetrics result = new LayoutMetrics(leftInt, topInt, rightInt, bottomInt, index);
            if (traceEnabled) {
                InstrumentationCounter.count++;
            }
            return result;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static LayoutMetrics empty(int index) {
        return new LayoutMetrics(-1, -1, -1, -1, index);
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the same Throwable object is thrown unwrapped. The
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

    /** XORs each character with a five-value repeating key. */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 70;
                    break;
                case 1:
                    key = 123;
                    break;
                case 2:
                    key = 111;
                    break;
                case 3:
                    key = 83;
                    break;
                default:
                    key = 89;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
