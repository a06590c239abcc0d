/*
 * Converts between an image value string and a DrawableConverter. serialize parses the string as a
 * URI and styles the result, falling back to an empty source; deserialize asks the source to
 * resolve itself against this registry. create fills a key-to-converter map with a URI converter
 * and an empty converter, which getConverter and findConverter look up.
 */
package com.apptimize;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

/**
 * Turns the image value of a change (a URI) into its image source and back, by the source's key; each
 * source it makes is styled with the registry's style.
 */
class ConverterRegistry implements ValueConverter<String, DrawableConverter> {
    private final Style style;
    private final Map<String, ValueConverter<String, ? extends DrawableConverter>> converters =
            new HashMap<String, ValueConverter<String, ? extends DrawableConverter>>();

    private ConverterRegistry(Style style) {
        this.style = style;
    }

    static ConverterRegistry create(Style style) {
        ConverterRegistry registry = new ConverterRegistry(style);
        // Only these two keys are registered, so any other key finds null.
        registry.converters.put(UriDrawableSource.KEY, new UriConverter());
        registry.converters.put(new EmptyDrawableSource().getKey(), new EmptyConverter());
        return registry;
    }

    ValueConverter getConverter(String key) {
        return converters.get(key);
    }

    ValueConverter<?, ?> findConverter(String type) throws CheckedFailure {
        if (type == null) {
            // A null type is rejected with the message "null", while an unregistered type returns
            // null.
            throw new CheckedFailure(String.valueOf(type));
        }
        return converters.get(type);
    }

    @Override
    public Class<String> getSourceClass() {
        return String.class;
    }

    @Override
    public Class<? extends DrawableConverter> getTargetClass() {
        return DrawableConverter.class;
    }

    @Override
    public String deserialize(DrawableConverter value) {
        return (String) value.resolve(this);
    }

    @Override
    public DrawableConverter serialize(String value) {
        // Always goes through the URI converter, whatever the string holds.
        DrawableConverter source = converters.get(UriDrawableSource.KEY).serialize(value);
        // Happens when the text is not a valid URI, for example "a b" with its space; the empty
        // source returned then gets no style.
        if (source == null) {
            // not a URI: an image source that shows nothing
            return new EmptyDrawableSource();
        }
        source.applyStyle(style);
        return source;
    }

    private static final class UriConverter implements ValueConverter<String, UriDrawableSource> {
        @Override
        public Class<String> getSourceClass() {
            return String.class;
        }

        @Override
        public Class<UriDrawableSource> getTargetClass() {
            return UriDrawableSource.class;
        }

        @Override
        public String deserialize(UriDrawableSource value) {
            // URI.toString gives back the string the URI was parsed from.
            return value.uri.toString();
        }

        @Override
        public UriDrawableSource serialize(String value) {
            try {
                return new UriDrawableSource(new URI(value));
            } catch (URISyntaxException e) {
                ApptimizeLogger.warning(ImageLoader.tag, value, e);
                // Returning null tells the registry's serialize to fall back to an empty source.
                return null;
            }
        }
    }

    private static final class EmptyConverter implements ValueConverter<String, EmptyDrawableSource> {
        @Override
        public Class<String> getSourceClass() {
            return String.class;
        }

        @Override
        public Class<EmptyDrawableSource> getTargetClass() {
            return EmptyDrawableSource.class;
        }

        @Override
        public String deserialize(EmptyDrawableSource value) {
            // An empty source carries no value, so it maps back to null.
            return null;
        }

        @Override
        public EmptyDrawableSource serialize(String value) {
            // The input is ignored; every call returns a new empty source.
            return new EmptyDrawableSource();
        }
    }
}
