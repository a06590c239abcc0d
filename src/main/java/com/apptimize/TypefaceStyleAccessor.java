/*
 * Reads and writes a TextView's typeface style as an Integer property. Reading derives the style
 * from both the typeface and the text paint; writing reapplies the current typeface with the new
 * style, and getMethod exposes the matching TextView method found by reflection.
 */
package com.apptimize;

import android.graphics.Typeface;
import android.widget.TextView;

import java.lang.reflect.Method;

public class TypefaceStyleAccessor implements PropertyAccessor<Integer, TextView> {

    private static final String typefaceMethodName = decode("");

    @Override
    public Class<TextView> getOwnerClass() {
        return TextView.class;
    }

    @Override
    public Method getMethod() throws NoSuchMethodException {
        // The lookup needs a public method taking (Typeface, int); NoSuchMethodException
        // propagates if the decoded name matches none.
        return TextView.class.getMethod(typefaceMethodName, Typeface.class, int.class);
    }

    @Override
    public void setValue(TextView view, Integer style) {
        // A null style fails with NullPointerException when unboxed to int.
        view.setTypeface(view.getTypeface(), style);
    }

    @Override
    public Integer getValue(TextView view) {
        return computeStyle(view);
    }

    private static int computeStyle(TextView view) {
        Typeface typeface = view.getTypeface();
        // No typeface means plain text, reported as NORMAL.
        if (typeface == null) {
            return Typeface.NORMAL;
        }

        // Fake bold and a nonzero text skew count too, so a normal typeface drawn with skew -0.25
        // and no fake bold yields ITALIC.
        boolean bold = typeface.isBold() || view.getPaint().isFakeBoldText();
        boolean italic = typeface.isItalic() || view.getPaint().getTextSkewX() != 0;

        if (bold || italic) {
            if (bold && !italic) {
                return Typeface.BOLD;
            }
            if (!bold && italic)
                return Typeface.ITALIC;
            return Typeface.BOLD_ITALIC;
        }
        return Typeface.NORMAL;

    }

    // XORs each character with a five-value rotating key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 101;
                    break;
                case 1:
                    key = 118;
                    break;
                case 2:
                    key = 16;
                    break;
                case 3:
                    key = 115;
                    break;
                default:
                    key = 114;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
