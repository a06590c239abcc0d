/*
 * Handles a reflected call by reading a JSONObject held in a declared field of the first argument.
 * Depending on which keys that object contains, it calls the dispatcher's handler with
 * default-scope property maps, or with the scope alone. Field and key names come from a nine-entry
 * static table that the static initializer fills slot by slot. Reflection and JSON errors are
 * logged at info level and the call then returns normally, and a null first argument does nothing.
 */
package com.apptimize;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class ReflectiveEventHandler extends BaseMethodHandler {

    ReflectiveEventHandler(final EventDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void invoke(final Method method, final Object instance, final Object[] args) {
        final int flag = EventDispatcher.flag;

        // A null first argument makes the whole call a no-op.
        if (args[0] != null) {
            try {
                // getDeclaredField looks only at fields declared on the argument's exact runtime
                // class, not inherited ones. A missing field ends up in the NoSuchFieldException
                // branch.
                final Field field = args[0].getClass().getDeclaredField(stringTable[5]);
                // Needed so field.get can read a field that is not accessible from here. Without
                // it, field.get would throw IllegalAccessException.
                field.setAccessible(true);
                final JSONObject object = (JSONObject) field.get(args[0]);
                if (object.has(stringTable[4])) {

                    // getJSONObject throws JSONException when the key is missing or its value is
                    // not an object. That skips every later check and lands in the JSON catch.
                    final JSONObject propertiesObject = object.getJSONObject(stringTable[1]);
                    // The JSON is converted to a Map and filtered with String.class before being
                    // passed on.
                    final Map properties = CommonUtils.filterByKeyType(Equality.jsonToMap(propertiesObject),
                            String.class);
                    dispatcher.handler.handle(KeyScope.DEFAULT, properties);
                }
                if (object.has(stringTable[2])) {

                    final JSONObject propertiesJson = object.getJSONObject(stringTable[6]);
                    final Map properties = CommonUtils.filterByKeyType(Equality.jsonToMap(propertiesJson),
                            String.class);
                    // Keys are kept while values are overwritten with null before the map is
                    // handed to the handler.
                    for (final Object key : properties.keySet()) {
                        properties.put(key, null);
                        if (flag != 0) {
                            break;
                        }
                    }
                    dispatcher.handler.handle(KeyScope.DEFAULT, properties);
                }
                // The checks run independently and in order, so an object that has several of the
                // keys triggers several handle calls.
                if (object.has(stringTable[0])) {
                    // This overload takes only the scope, with no property map.
                    dispatcher.handler.handle(KeyScope.DEFAULT);
                }
            } catch (final NoSuchFieldException e) {
                // Each failure type logs its own message from the table, with the exception
                // attached.
                ApptimizeLogger.info(EventDispatcher.TAG, stringTable[3], e);
            } catch (final IllegalAccessException e) {
                ApptimizeLogger.info(EventDispatcher.TAG, stringTable[7], e);
            } catch (final JSONException e) {
                ApptimizeLogger.info(EventDispatcher.TAG, stringTable[8], e);
            }
        }
    }

    final EventDispatcher dispatcher;

    private static final String[] stringTable;
    // Decodes the obfuscated string table.
    static {
        // Fills nine slots, one per pass of the labeled loop. Each pass XORs the characters of
        // encoded in place, interns the resulting string and stores it at index.
        String[] table = new String[9];
        String[] target = table;
        int index = 0;
        String encoded = "";
        int next = -1;
        decode:
        while (true) {
            // step is -1 on the first pass. After that it takes the value the previous pass left
            // in next, and that value picks both the slot filled next and the step that follows.
            int step = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            // an empty entry is ready at once (it used to XOR work[0] and crash)
            boolean ready = length != 1;
            while (true) {
                if (!ready) {
                    // Handles one character per entry: pos advances by one, the non-zero length
                    // forces a break, and the length check below decides whether to loop again.
                    char[] work = chars;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int key;
                        // The key depends on position mod 5. For example, the character at
                        // position 12 uses 12 % 5 = 2, so key 69, and position 9 uses the default
                        // key 60.
                        switch (pos % 5) {
                            case 0:
                                key = 56; break;
                            case 1:
                                key = 32; break;
                            case 2:
                                key = 69; break;
                            case 3:
                                key = 54; break;
                            default:
                                key = 60; break;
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
                // Once pos reaches length, every character has been transformed exactly once.
                if (length <= pos) {
                    String value = new String(chars).intern();
                    // The passes form a chain. Step -1 fills slot 0, each step k from 0 to 6 fills
                    // slot k + 1 and sets next to k + 1, and step 7 fills slot 8.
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
                            target = table;
                            index = 8;
                            encoded = "";
                            next = 7;
                            continue decode;
                        case 7:
                            target[index] = value;
                            // The static field is assigned only here, after all nine slots hold
                            // values, so no partly filled table is ever published.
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
                // More characters remain, so the next iteration transforms the one at pos.
                ready = false;
            }
        }
    }
}
