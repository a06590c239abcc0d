/*
 * Describes one settable view property and moves values between the change's form and the view's
 * form. On the write side, convert checks a change's value and turns it into the view's form with
 * the converter's serialize, and writeValue hands the result to the accessor. On the read side,
 * readFrom reads the current value through readValue, turns it back with deserialize, and wraps it
 * in JSON with the binding mode and the name. The reflective method field is set separately
 * through setMethod, and neither path uses it.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One changeable property of a kind of view: its name, the kind of its value, the converter between a
 * change's form (X) and the view's form (T), and the accessor that reads and writes it on a view (V).
 */
class ViewProperty<V, T, X> {
    // The keys of a property's JSON form are hidden strings: value, kind, name.
    private static final String[] keys = {"", "", ""};

    private final String name;
    private final BindingMode mode;
    private final ValueConverter<X, T> converter;
    private final PropertyAccessor<T, V> accessor;
    private final Class<?> ownerClass;
    /**
     * Null until setMethod is called; within this class only getMethod reads it.
     */
    private Method method;

    private ViewProperty(String name, BindingMode mode, ValueConverter<X, T> converter, PropertyAccessor<T, V> accessor, Class<?> ownerClass) {
        this.name = name;
        this.mode = mode;
        this.converter = converter;
        this.accessor = accessor;
        this.ownerClass = ownerClass;
    }

    /**
     * The owner class is taken from the accessor once, at creation, and every later read is
     * checked against that class.
     */
    static <V, T, X> ViewProperty<V, T, X> create(String name, BindingMode mode, ValueConverter<X, T> converter, PropertyAccessor<T, V> accessor) {
        return new ViewProperty<V, T, X>(name, mode, converter, accessor, accessor.getOwnerClass());
    }

    /**
     * Wraps the handler so that the given class becomes its owner, while method lookup and value
     * access stay with the handler. An accessor with no owner class of its own, such as the one
     * from ViewHandlers.wrap, can then pass readValue's owner check. The property uses OBJECT mode
     * and the converter that Switches returns for Object.
     */
    static <V> ViewProperty<V, Object, Object> create(String name, final PropertyAccessor<Object, V> handler, final Class<V> ownerClass) {
        PropertyAccessor<Object, V> owned = new PropertyAccessor<Object, V>() {
            @Override
            public Class<V> getOwnerClass() {
                return ownerClass;
            }

            @Override
            public Method getMethod() throws NoSuchMethodException {
                return handler.getMethod();
            }

            @Override
            public void setValue(V view, Object value) {
                handler.setValue(view, value);
            }

            @Override
            public Object getValue(V view) {
                return handler.getValue(view);
            }
        };
        return new ViewProperty<V, Object, Object>(name, BindingMode.OBJECT, Switches.forClass(Object.class), owned, ownerClass);
    }

    public String getName() {
        return name;
    }

    public ValueConverter<X, T> getConverter() {
        return converter;
    }

    public PropertyAccessor<T, V> getAccessor() {
        return accessor;
    }

    Class<?> getOwnerClass() {
        return ownerClass;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    Method getMethod() {
        return method;
    }

    /** The view's current value of this property. */
    @SuppressWarnings("unchecked")
    public T readValue(V view) throws CheckedFailure, JSONException {
        // A view that is not an instance of the owner class is refused with IgnorableFailure
        // before the accessor runs, so the accessor never receives the wrong kind of view.
        if (!ownerClass.isInstance(view)) {
            throw new IgnorableFailure(name + view);
        }
        try {
            return accessor.getValue(view);
        } catch (RuntimeException e) {
            throw new CheckedFailure(name + e);
        }
    }

    /** Sets the property of the view to a value in the view's form. */
    public void writeValue(V view, T value) {
        // There is no owner check or conversion here: the value must already be in the view's
        // form, as convert returns it.
        accessor.setValue(view, value);
    }

    /** Turns a change's value into the view's form. */
    public T convert(Object value) throws CheckedFailure {
        // Null skips the type check and goes to serialize as it is. Any other value must be an
        // instance of the converter's source class; for example, a String given to a converter
        // whose source is Integer fails here with CheckedFailure.
        if (value != null && !converter.getSourceClass().isInstance(value)) {
            throw new CheckedFailure(name + value);
        }
        try {
            // Runtime failures inside serialize are also turned into CheckedFailure carrying the
            // property name.
            return converter.serialize(converter.getSourceClass().cast(value));
        } catch (RuntimeException e) {
            throw new CheckedFailure(name + e);
        }
    }

    /** The JSON form of this property on a view: its value, kind and name. */
    @SuppressWarnings("unchecked")
    public JSONObject readFrom(View view) throws JSONException, CheckedFailure {
        // The cast to V is unchecked and cannot fail; readValue's owner check is what rejects a
        // view of the wrong class.
        T value = readValue((V) view);
        JSONObject json = new JSONObject();
        // A null value is stored as JSONObject.NULL so the key is still present. Any other value
        // is turned back into the change's form by deserialize.
        json.put(keys[0], value == null ? JSONObject.NULL : converter.deserialize(value));
        json.put(keys[1], mode.name());
        json.put(keys[2], name);
        return json;
    }

    @Override
    public String toString() {
        return name + '@' + ownerClass.getName();
    }
}
