/*
 * Each test registers a handler for a HashMap method with addListenerIfAbsent, then calls fire
 * with that same Method, an instance and arguments. The listener added in setUp records every
 * event's name, data kind and attributes, so the assertions read the outcome straight from seen.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * An app's call into its analytics library, hooked by EventDispatcher, reaches the experiment
 * manager. The libraries' class and method names are hidden (""), so installHooks() finds none of them here:
 * each test hooks a method of this host as installHooks() would, and fires it as the engine would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class AnalyticsHooksTest {
    private final List<Object[]> seen = new ArrayList<Object[]>();
    private EventDispatcher dispatcher;
    private ExperimentManager manager;

    @Before
    public void setUp() {
        // The dispatcher and the manager come from the same core, so events raised by the
        // dispatcher's handlers reach the listener below.
        ApptimizeCore core = Apptimize.getCore();
        dispatcher = core.eventDispatcher;
        manager = core.experimentManager;
        // JUnit creates a new instance for each test, so seen starts empty every time. onTimestamp
        // calls are not recorded.
        manager.addListener(new EventListener() {
            @Override
            public void onEvent(String name, EventData data, Map<String, Object> attributes) {
                seen.add(new Object[]{name, data, attributes});
            }

            @Override
            public void onTimestamp(long timestamp) {
            }
        });
    }

    @Test
    public void hookedEventCallReachesTheManagerAsAnEvent() throws Exception {
        Method track = HashMap.class.getDeclaredMethod("put", Object.class, Object.class);
        // NamedEventHandler with METHOD data: the first argument becomes the event name and the
        // second, a map, becomes its attributes, as the assertions below show.
        SdkController.addListenerIfAbsent(track, new NamedEventHandler(dispatcher, EventData.METHOD));
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("price", 3);

        // The instance is null, which is enough here because the name and attributes come from the
        // arguments alone.
        assertTrue(SdkController.fire(track, null, new Object[]{"purchase", props}, null));

        assertEquals(1, seen.size());
        assertEquals("purchase", seen.get(0)[0]);
        assertEquals(EventData.METHOD, seen.get(0)[1]);
        // The attribute keeps its Integer type: 3, not 3L or 3.0.
        assertEquals(3, ((Map<?, ?>) seen.get(0)[2]).get("price"));
    }

    @Test
    public void propertiesSetOnAnObjectGoWithItsNextEventUntilItStartsAfresh() throws Exception {
        Method set = HashMap.class.getDeclaredMethod("putIfAbsent", Object.class, Object.class);
        Method send = HashMap.class.getDeclaredMethod("putAll", Map.class);
        Method reset = HashMap.class.getDeclaredMethod("clear");
        // set and send share dispatcher.storedProperties, and the reset handler comes from a
        // ListenerHost on the same dispatcher. Properties set for the client are therefore seen by
        // the next send from that client.
        SdkController.addListenerIfAbsent(set, new NestedPropertyHandler(dispatcher, dispatcher.storedProperties));
        SdkController.addListenerIfAbsent(send,
                new PropertyEventHandler(dispatcher, dispatcher.storedProperties, EventData.METHOD));
        SdkController.addListenerIfAbsent(reset, new ListenerHost(dispatcher).handler);
        // Any object can be the client; its class name, StringBuilder, is what names the events
        // below.
        Object client = new StringBuilder();
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("level", 2);

        // The order set, send, reset, send gives two events: the first carries plan, the second
        // does not.
        SdkController.fire(set, client, new Object[]{"plan", "pro"}, null);
        SdkController.fire(send, client, new Object[]{props}, null);
        SdkController.fire(reset, client, new Object[0], null);
        SdkController.fire(send, client, new Object[]{props}, null);

        assertEquals(2, seen.size());
        // the name property's key is hidden: the event is named after the object's kind
        assertEquals("StringBuilder", seen.get(0)[0]);
        Map<?, ?> first = (Map<?, ?>) seen.get(0)[2];
        assertEquals("pro", first.get("plan"));
        // level comes from the map passed to send, while plan comes from the earlier set on the
        // same client.
        assertEquals(2, first.get("level"));
        // After clear on the client the stored plan is gone, so the second event carries only the
        // send's own properties.
        assertFalse(((Map<?, ?>) seen.get(1)[2]).containsKey("plan"));
    }

    @Test
    public void attributeCallsReachTheDefaultScope() throws Exception {
        Method identify = HashMap.class.getDeclaredMethod("remove", Object.class);
        SdkController.addListenerIfAbsent(identify, new ReflectiveEventHandler(dispatcher));
        // the field of user-property operations has a hidden name: the call is logged and stops there
        SdkController.fire(identify, null, new Object[]{new StringBuilder("op")}, null);
        // The hooked call left no attribute behind.
        assertNull(manager.getAttribute(KeyScope.DEFAULT, "plan"));

        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("plan", "pro");
        // handle with a map writes only into the given scope: DEFAULT gets plan, while CUSTOM
        // still reads null.
        dispatcher.handler.handle(KeyScope.DEFAULT, attributes);
        assertEquals("pro", manager.getAttribute(KeyScope.DEFAULT, "plan"));
        assertNull(manager.getAttribute(KeyScope.CUSTOM, "plan"));
        // handle with only a scope clears that scope, so plan in DEFAULT reads null afterwards.
        dispatcher.handler.handle(KeyScope.DEFAULT);
        assertNull(manager.getAttribute(KeyScope.DEFAULT, "plan"));
    }
}
