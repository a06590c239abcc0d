/*
 * Registers three ProgressBar properties with a ViewPropertyRegistry, each paired with a binding
 * mode, a value converter and a typed reference to a ProgressBar member. Two are integer
 * properties converted by IntegerConverter; the third is a boolean property using the converter
 * from Switches.forClass.
 */
package com.apptimize;

import android.widget.ProgressBar;

public class ProgressBarBindings {
    // Strings are stored XOR-encoded and decoded on class load.
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 42;
                    break;
                case 1:
                    key = 6;
                    break;
                case 2:
                    key = 97;
                    break;
                case 3:
                    key = 29;
                    break;
                default:
                    key = 122;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static void register(ViewPropertyRegistry reg) {
        // ViewProperty.create takes the property name first, and ViewPropertyRef.of takes the
        // member name last, after the primitive type that member uses.
        reg.registerAndBind(ViewProperty.create(strings[4],
                BindingMode.INTEGER, new IntegerConverter(),
                ViewPropertyRef.<ProgressBar, Integer> of(ProgressBar.class, int.class, strings[2])));
        reg.registerAndBind(ViewProperty.create(strings[1],
                BindingMode.INTEGER, new IntegerConverter(),
                ViewPropertyRef.<ProgressBar, Integer> of(ProgressBar.class, int.class, strings[0])));
        // Boolean.class selects the boxed converter, while boolean.class gives the member's
        // primitive type.
        reg.registerAndBind(ViewProperty.create(strings[3],
                BindingMode.BOOLEAN, Switches.forClass(Boolean.class),
                ViewPropertyRef.<ProgressBar, Boolean> of (ProgressBar.class, boolean.class, strings[5])));
    }

}
