/*
 * Method handler that turns a call into an event carrying properties read from the call's first
 * argument. It reflectively invokes a no-argument method named s[4] on that argument, converts a
 * returned JSONObject with Equality.convert and stores it under s[1]. Lookup, access, invocation
 * and JSON failures are logged at info level, and the event named s[2] is still sent with whatever
 * the map holds.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class ReflectiveJsonHandler extends BaseMethodHandler
{
    final EventDispatcher dispatcher;
    final EventData source;

    ReflectiveJsonHandler(EventDispatcher dispatcher, EventData source)
    {
        this.dispatcher = dispatcher;
        this.source = source;
    }

    @Override
    public void invoke(Method method, Object proxy, Object[] args)
    {
        // A null first argument sends no event at all.
        if (args[0] == null) return;
        final Map<String,Object> getPropertiesMap = new HashMap<String, Object>();
        if (args[0] != null) {
            try {
                // getDeclaredMethod looks only at the argument's own class, so a method inherited
                // from a superclass counts as missing and is logged as NoSuchMethodException.
                final Method getJsonProperties = args[0].getClass().getDeclaredMethod(s[4]);
                getJsonProperties.setAccessible(true);
                // A non-JSONObject result throws ClassCastException, which none of the catch
                // clauses handle.
                final JSONObject jsonProperties = (JSONObject) getJsonProperties.invoke(args[0]);
                if (jsonProperties != null) {
                    getPropertiesMap.put(s[1], Equality.convert(jsonProperties));
                }
            } catch (NoSuchMethodException e) {
                ApptimizeLogger.info(EventDispatcher.tag, s[6], e);
            } catch (IllegalAccessException e) {
                ApptimizeLogger.info(EventDispatcher.tag, s[5], e);
            } catch (InvocationTargetException e) {
                ApptimizeLogger.info(EventDispatcher.tag, s[0], e);
            } catch (JSONException e) {
                ApptimizeLogger.info(EventDispatcher.tag, s[3], e);
            }
        }

        dispatcher.callback.onEvent(s[2],source, getPropertiesMap);
    }

     private static final String s[] = {
            "",
            "",
            "",
            "",
            "",
            "",
            ""
     };
}
