/*
 * register adds three properties to the registry, each pairing a name, a binding mode and a
 * converter with a way to reach the TextView. Text and text colour go through setters named in the
 * strings table, and typeface style goes through TypefaceStyleAccessor.
 */
package com.apptimize;

import android.content.res.ColorStateList;
import android.widget.TextView;

/**
 * The changeable properties of TextView: text, text colour and typeface style. Their names (and the
 * setters' names) are hidden strings.
 */
public class TextViewBindings {
    /**
     * The indices pair a property name with a setter name: 0 and 1 for text, 2 and 3 for colour,
     * while 4 names only the typeface property.
     */
    private static final String[] strings = {"", "", "", "", ""};

    public static void register(ViewPropertyRegistry reg) {
        reg.registerAndBind(ViewProperty.create(strings[0],
                BindingMode.STRING, new StringCharSequenceConverter(),
                ViewPropertyRef.<TextView, CharSequence> of(TextView.class, CharSequence.class, strings[1])));
        reg.registerAndBind(ViewProperty.create(strings[2],
                BindingMode.COLOR, new ColorStateListConverter(),
                ViewPropertyRef.<TextView, ColorStateList> of(TextView.class, ColorStateList.class, strings[3])));
        reg.registerAndBind(ViewProperty.create(strings[4],
                BindingMode.INTEGER, new IntegerConverter(), new TypefaceStyleAccessor()));
    }
}
