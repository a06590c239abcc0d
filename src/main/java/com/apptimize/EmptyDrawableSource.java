/*
 * Implements a DrawableConverter that produces nothing. It ignores any style, returns null in
 * place of a drawable, and reports a fixed key that is decoded once when the class loads.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

public class EmptyDrawableSource extends DrawableConverter {
    private final static String key = decrypt("Asek");

    public EmptyDrawableSource() {
        super(null);
    }

    @Override
    public void applyStyle(Style style) {
    }

    @Override
    public Drawable createDrawable(DrawableConverter drawableConverter) {
        // Callers get null here rather than a drawable, so any code using this source must handle
        // a missing result.
        return null;
    }

    @Override
    public String getKey() {
        return key;
    }

    // XOR-decodes a string with a five-value key
    private static String decrypt(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int value;
            // The XOR value cycles through five entries, so character i uses the entry picked by i
            // % 5. Running the routine twice on the same text gives back the input.
            switch (i % 5) {
                case 0:
                    value = 47;
                    break;
                case 1:
                    value = 6;
                    break;
                case 2:
                    value = 9;
                    break;
                case 3:
                    value = 7;
                    break;
                default:
                    value = 85;
                    break;
            }
            chars[i] = (char) (chars[i] ^ value);
        }
        // Interning lets equal decoded keys share one String instance.
        return new String(chars).intern();
    }

}
