/*
 * Base for objects that resolve themselves through a converter chosen by their key and produce
 * drawables passed through a replaceable Renderer. resolve looks up the converter for getKey(),
 * checks that its target class accepts this object, and returns its output. loadDrawable asks the
 * subclass to create a drawable and hands a non-null result to the delegate renderer; writeJson
 * forwards JSON to that same delegate.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import org.json.JSONObject;

public abstract class DrawableConverter {

    /**
     * Shared across all instances and only incremented, by resolve when Counter.count is non-zero.
     */
    public static int callCount = 0;

    /**
     * Receives both JSON and drawables; setDelegate can swap it after construction.
     */
    private Renderer delegate;

    public DrawableConverter(Renderer renderer) {
        this.delegate = renderer;
    }

    protected void setDelegate(Renderer delegate) {
        this.delegate = delegate;
    }

    /**
     * Missing or incompatible converters raise CheckedFailure, which reaches the caller undeclared
     * through rethrow.
     */
    public final Object resolve(ConverterRegistry valueProcessor) {
        try {
            ValueConverter converter = valueProcessor.getConverter(getKey());
            if (converter == null) {
                throw new CheckedFailure(s[1] + getKey());
            }

            // Rejects a converter whose target class does not accept this object, so the cast in
            // serialize cannot fail.
            if (!converter.getTargetClass().isInstance(this)) {
                throw new CheckedFailure(String.format(s[0], this, converter, getKey()));
            }

            final Object rv = serialize(converter);
            if (Counter.count != 0) ++callCount;
            return rv;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * The type parameter captures the converter's wildcard so that the cast result and deserialize
     * agree on E.
     */
    private <E extends DrawableConverter> Object serialize(ValueConverter<?, E> converter) {
        return converter.deserialize(converter.getTargetClass().cast(this));
    }

    /**
     * Hands the object to the renderer.
     *
     * @param object The JSONObject passed to the renderer.
     */
    protected void writeJson(JSONObject object) {
        delegate.renderJson(object);
    }

    /**
     * Passes the drawable through the renderer.
     *
     * @param drawable The drawable resolved from the content
     *
     * @return drawable The drawable returned by the renderer.
     */
    private Drawable processDrawable(Drawable drawable) {
        return delegate.renderDrawable(drawable);
    }

    public abstract String getKey();

    public abstract void applyStyle(Style style);

    public final Drawable loadDrawable(DrawableConverter context) {
        final Drawable drawable = createDrawable(context);
        // A null drawable from the subclass is returned as is and never reaches the renderer.
        if (drawable == null) {
            return null;
        }
        return processDrawable(drawable);
    }

    public abstract Drawable createDrawable(DrawableConverter context);

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final String s[] = {
            "",
            ""
    };
}
