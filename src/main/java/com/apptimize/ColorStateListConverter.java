/*
 * Adapts ColorStateList to the RGBA component form used by ColorJsonAdapter. fromRgb builds a
 * single-colour list from four channels, and toComponents reads back only the default colour, so
 * any per-state colours are dropped in that direction.
 */
package com.apptimize;

import android.content.res.ColorStateList;
import android.graphics.Color;

public class ColorStateListConverter extends ColorJsonAdapter<ColorStateList> {
    @Override
    protected ColorStateList fromRgb(final int red, final int green, final int blue, final int alpha) {
        return ColorStateList.valueOf(Color.argb(alpha, red, green, blue));
    }

    @Override
    protected int[] toComponents(final ColorStateList colors) {
        final int defaultColor = colors.getDefaultColor();
        final int r = Color.red(defaultColor);
        final int g = Color.green(defaultColor);
        final int b = Color.blue(defaultColor);
        final int a = Color.alpha(defaultColor);
        // Components are ordered r, g, b, a to match the fromRgb parameters, not the alpha-first
        // order of Color.argb.
        return new int[]{ r, g, b, a };
    }

    @Override
    public Class<ColorStateList> getTargetClass() {
        return ColorStateList.class;
    }
}
