/*
 * Keeps ViewProperty objects indexed first by the name of their accessor's owner class and then by
 * property name. register fills that index. registerAndBind also looks up the accessor's method
 * and, when a PropertyListener has been set, adds a listener for it through SdkController. Lookups
 * start at a view's runtime class and move up through its superclasses, and collectViewProperties
 * gathers JSON readings of the properties found along that chain. The static BindingMode.depth
 * changes several loops and early returns, and setListener must run before binding for any
 * listener to be added.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewPropertyRegistry {

    /**
     * Only logs an error, and only for properties whose converter targets Drawable or
     * DrawableConverter and whose name ImageLoader.isSupportedScheme rejects. It does not stop
     * registration.
     */
    private static void warnIfUnsupported(final ViewProperty<?, ?, ?> property) {
        final ValueConverter<?, ?> converter = property.getConverter();
        final Class<?> resultClass = converter.getTargetClass();
        if (Drawable.class.isAssignableFrom(resultClass) ||
                DrawableConverter.class.isAssignableFrom(resultClass)) {
            if (!ImageLoader.isSupportedScheme(property.getName())) {
                ApptimizeLogger.error(TAG, stringTable[0] + property.getName() + stringTable[1]);
            }
        }
    }

    /**
     * Keyed by the owner class name, so registering a second property with the same owner and name
     * replaces the first. The property passed in is returned unchanged.
     */
    public ViewProperty register(final ViewProperty<?, ?, ?> property) {
        int depth = BindingMode.depth;

        final String owner = property.getAccessor().getOwnerClass().getName();
        warnIfUnsupported(property);
        // The inner map for an owner is created on that owner's first registration.
        if (!handlers.containsKey(owner)) {
            handlers.put(owner, new HashMap<>());
        }
        handlers.get(owner).put(property.getName(), property);
        if (InstrumentationCounter.count != 0) {
            depth++;
            BindingMode.depth = depth;
        }
        return property;
    }

    /**
     * A null method is logged as critical and nothing is attached. With a listener set, a
     * PropertyMethodListener is added only if one is absent for the method, and the method is
     * recorded on the property. The method then returns when depth is zero; otherwise, or when no
     * listener is set, an error is logged.
     */
    private void attachMethod(final ViewProperty<?, ?, ?> property, final Method method) {
        if (method == null) {
            ApptimizeLogger.critical(TAG, stringTable[3] + property);
            return;
        }
        if (listener != null) {
            SdkController.addListenerIfAbsent(method, new PropertyMethodListener(listener, property, method));
            property.setMethod(method);
            if (BindingMode.depth == 0) {
                return;
            }
        }
        ApptimizeLogger.error(TAG, stringTable[2]);
    }

    /**
     * Registration comes first, so the property can be found even when the method lookup throws
     * NoSuchMethodException, which is only logged as a warning.
     */
    public <S,T,V> ViewProperty<S,T,V> registerAndBind(final ViewProperty<S,T,V> property) {
        register(property);
        try {
            final Method method = property.getAccessor().getMethod();
            attachMethod(property, method);
        }
        catch (final NoSuchMethodException e) {
            ApptimizeLogger.warning(TAG, stringTable[7] + property.getName(), e);
        }
        return property;
    }

    public void bindMethod(final ViewProperty<?,?,?> property, final Method method) {
        attachMethod(property, method);
    }

    /**
     * Resolves from the view's runtime class, so a property registered on a superclass also
     * applies to subclasses, unless a closer class registers the same name.
     */
    public ViewProperty<?,?,?> findHandler(final Object view, final String name) {
        return findHandlerInHierarchy(view.getClass(), name);
    }

    private ViewProperty<?,?,?> findHandlerInHierarchy(final Class<?> clazz, final String name) {
        // Recursion stops above Object, whose superclass is null, and returns null when no class
        // in the chain has the name.
        if (clazz == null) {
            return null;
        }

        final String className = clazz.getName();

        final Map<String,ViewProperty<?,?,?>> map = handlers.get(className);
        if (map != null && map.containsKey(name)) {
            return map.get(name);
        }

        return findHandlerInHierarchy(clazz.getSuperclass(), name);
    }

    /**
     * With depth zero, walks from the view's class up to Object and reads every registered
     * property into JSON. Classes without entries are passed over, and null readings are skipped.
     * JSON and CheckedFailure errors are logged and the walk goes on, so one bad property does not
     * stop the others.
     */
    public JSONArray collectViewProperties(final View view) {
        // Read once at entry, so a change to BindingMode.depth during the walk has no effect here.
        final int depth = BindingMode.depth;

        Class<?> clazz = view.getClass();
        final JSONArray array = new JSONArray();
        while (clazz != null) {
            final Map<String,ViewProperty<?,?,?>> map = handlers.get(clazz.getName());
            if (!(map == null && depth == 0)) {
                for (final ViewProperty<?,?,?> property: map.values()) {
                    try {
                        final JSONObject json = property.readFrom(view);
                        if (json == null) {
                            // The message is formatted with the property name and the view.
                            ApptimizeLogger.verbose(TAG, String.format(stringTable[5], property.getName(), view));
                            if (depth == 0) {
                                continue;
                            }
                        }
                        array.put(json);
                    }
                    catch (final JSONException ex) {
                        ApptimizeLogger.info(TAG, String.format(stringTable[6], property.getName(), view), ex);

                    }
                    catch (final CheckedFailure cf) {
                        // With depth zero and strict mode off, IgnorableFailure is not logged.
                        // Every other CheckedFailure is logged at debug level.
                        if (!(cf instanceof IgnorableFailure) || Config.strict || depth != 0) {
                            ApptimizeLogger.debug(TAG, String.format(stringTable[4], property.getName(), view), cf);
                        }
                    }
                    if (depth != 0) {
                        break;
                    }
                }
            }
            clazz = clazz.getSuperclass();
            if (depth != 0) {
                break;
            }
        }
        return array;
    }

    public void setListener(final PropertyListener listener) {
        this.listener = listener;
    }

    /**
     * Maps owner class name to property name to property. It is a plain HashMap with no
     * synchronization.
     */
    private final Map<String,Map<String,ViewProperty<?,?,?>>> handlers = new HashMap<String,Map<String,ViewProperty<?,?,?>>>();

    /**
     * Null until setListener is called, and attachMethod adds no method listener while it stays
     * null.
     */
    private PropertyListener listener;

    /**
     * The simple class name, used as the log tag for every message here.
     */
    public static final String TAG = ViewPropertyRegistry.class.getSimpleName();

    private static final String[] stringTable;
    // Decodes the obfuscated string table.
    static {
        // Eight slots, filled one per pass. Each pass XORs the characters of encoded in place,
        // interns the result and writes it at index.
        String[] table = new String[8];
        String[] target = table;
        int index = 0;
        String encoded = "";
        int next = -1;
        decode:
        while (true) {
            // -1 on the first pass, then the value the previous pass stored in next.
            int step = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            // an empty entry counts as decoded: the XOR step reads chars[pos] and would fail on ""
            boolean ready = length != 1;
            while (true) {
                if (!ready) {
                    char[] work = chars;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int key;
                        // The key repeats every five positions. For example, position 8 gives 8 %
                        // 5 = 3, so key 100.
                        switch (pos % 5) {
                            case 0:
                                key = 121; break;
                            case 1:
                                key = 46; break;
                            case 2:
                                key = 59; break;
                            case 3:
                                key = 100; break;
                            default:
                                key = 40; break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        if (length != 0) {
                            break;
                        }
                        work = chars;
                        at = length;
                    }
                    ready = true;
                    continue;
                }
                if (length <= pos) {
                    String value = new String(chars).intern();
                    // Step -1 fills slot 0, steps 0 to 5 fill slots 1 to 6, and step 6 fills slot
                    // 7 and assigns stringTable, which makes the table visible only when full.
                    switch (step) {
                        case 0:
                            target[index] = value;
                            target = table;
                            index = 2;
                            encoded = "";
                            next = 1;
                            continue decode;
                        case 1:
                            target[index] = value;
                            target = table;
                            index = 3;
                            encoded = "";
                            next = 2;
                            continue decode;
                        case 2:
                            target[index] = value;
                            target = table;
                            index = 4;
                            encoded = "";
                            next = 3;
                            continue decode;
                        case 3:
                            target[index] = value;
                            target = table;
                            index = 5;
                            encoded = "";
                            next = 4;
                            continue decode;
                        case 4:
                            target[index] = value;
                            target = table;
                            index = 6;
                            encoded = "";
                            next = 5;
                            continue decode;
                        case 5:
                            target[index] = value;
                            target = table;
                            index = 7;
                            encoded = "";
                            next = 6;
                            continue decode;
                        case 6:
                            target[index] = value;
                            stringTable = table;
                            break decode;
                        default:
                            target[index] = value;
                            target = table;
                            index = 1;
                            encoded = "";
                            next = 0;
                            continue decode;
                    }
                }
                // The length check failed, so another character is transformed before checking
                // again.
                ready = false;
            }
        }
    }
}
