/*
 * installHooks registers one handler per library method through hook. hook resolves the class by
 * name, needs SdkController to be started, and attaches the listener to the method declared with
 * exactly the given parameter types. The handlers call back into this object, whose onEvent passes
 * every imported event on to ExperimentManager.handle. Properties collected before an event are
 * shared between handlers through storedProperties.
 */
package com.apptimize;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Imports the calls an app makes into its analytics libraries as the library's own events and attributes.
 * It hooks the libraries' methods through the hook engine (SdkController); its handler pieces
 * (NamedEventHandler, StandardEventHandler, ReflectiveEventHandler, ...) run after each hooked call and hand
 * it to the experiment manager. The libraries' classes and methods are found by name at run time, and a
 * library that the app does not hold is skipped. Not the setup sequence that StepRunner runs.
 */
class EventDispatcher implements EventListener {
    // Class and method names of the analytics libraries, property keys, log texts.
    private static final String[] strings = {
            "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", ""
    };

    static int flag;
    static final String TAG = EventDispatcher.class.getSimpleName();
    static final String tag = TAG;

    final ExperimentManager handler;
    final EventListener callback;
    // Properties set on an analytics object, kept per object until it sends an event
    final Map<Object, Map<String, Object>> storedProperties =
            Collections.synchronizedMap(new WeakHashMap<Object, Map<String, Object>>());
    private final ListenerHost host;

    EventDispatcher(ExperimentManager handler) {
        this.handler = handler;
        this.callback = this;
        this.host = new ListenerHost(this);
    }

    /** Hooks the methods of each analytics library that the app holds. */
    void installHooks() {
        hook(strings[0], strings[1], new NamedEventHandler(this, EventData.METHOD), String.class, Map.class);
        hook(strings[2], strings[3], new MethodPropertyHandler(this, strings[4]), String.class, Map.class);
        hook(strings[5], strings[6], new ExtraPropertyHandler(this, strings[7], EventData.METHOD),
                String.class, Object.class);
        hook(strings[8], strings[9], new StandardEventHandler(this, new String[]{strings[10], strings[11]},
                strings[12], EventData.METHOD), String.class, String.class, Map.class);
        // NestedPropertyHandler and PropertyEventHandler get the same storedProperties map; it is
        // keyed weakly by the analytics object, so an object that is collected drops its entries.
        hook(strings[13], strings[14], new NestedPropertyHandler(this, storedProperties), String.class, String.class);
        hook(strings[13], strings[15], new PropertyEventHandler(this, storedProperties, EventData.METHOD), Map.class);
        // No parameter types are given, so this hook matches only a no-argument method declared on
        // that class.
        hook(strings[13], strings[16], host.handler);
        hook(strings[17], strings[18], new ProxyEventHandler(this, EventData.METHOD), String.class);
        // The parameter's class must be loaded first because getDeclaredMethod needs the Class
        // object; when the app lacks that class, this hook is skipped.
        final Class<?> revenueClass = CommonUtils.loadClassOrNull(strings[21]);
        if (revenueClass != null) {
            hook(strings[19], strings[20], new ReflectiveJsonHandler(this, EventData.METHOD), revenueClass);
        }
        final Class<?> identifyClass = CommonUtils.loadClassOrNull(strings[24]);
        if (identifyClass != null) {
            hook(strings[22], strings[23], new ReflectiveEventHandler(this), identifyClass);
        }
    }

    private void hook(String className, String methodName, BaseMethodHandler listener, Class<?>... params) {
        final Class<?> owner = CommonUtils.loadClassOrNull(className);
        if (owner == null) {
            ApptimizeLogger.debugQuiet(TAG, strings[25] + className);
            return;
        }
        // A missing class is logged quietly and skipped, while an engine that is not started skips
        // silently, before any method lookup.
        if (!SdkController.isStarted()) {
            return;
        }
        try {
            // getDeclaredMethod finds only methods declared on that class itself, not inherited
            // ones, and only with exactly these parameter types; otherwise the
            // NoSuchMethodException is logged and the hook is skipped.
            SdkController.addListenerIfAbsent(owner.getDeclaredMethod(methodName, params), listener);
        } catch (NoSuchMethodException e) {
            ApptimizeLogger.warning(TAG, strings[26] + methodName, e);
        } finally {
            SdkController.stop();
        }
    }

    /** The name of an event that an analytics object sends: its name property, else the object's kind. */
    String resolveEventName(Object instance, Map<String, Object> props) {
        // remove takes the name out of props, so the caller's map no longer carries it as an
        // attribute; e.g. props holding the name "Purchase" and a price give "Purchase" and keep
        // only the price, while an instance of class CheckoutEvent with no name gives
        // "CheckoutEvent".
        final Object name = props.remove(strings[27]);
        return name != null ? name.toString() : instance.getClass().getSimpleName();
    }

    @Override
    public void onEvent(String eventName, EventData data, Map<String, Object> attributes) {
        handler.handle(eventName, data, attributes);
    }

    @Override
    public void onTimestamp(long timestamp) {
        // imported calls carry no clock of their own
    }
}
