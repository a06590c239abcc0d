/*
 * Hands ExperimentManager.submitRequest a config built through private constructors, then checks
 * the CachedState the manager holds afterwards. The config has one allocation with two payloads.
 * One is for the default audience and carries variant 70; the other is limited to the range
 * [20,30] and carries variant 80. The test catches the NullPointerException that submitRequest
 * throws, and only then reads manager.getState().
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A config handed to the manager is preprocessed and evaluated through Sdk's pipelines into a new state.
 * JSON keys are hidden, so the config is made with the model's own constructors.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class MetadataProcessTest {
    /**
     * Finds the 11-argument private constructor and fills every argument except the allocations
     * and the records with fixed values. The argument order must match the parameter list exactly:
     * if the constructor's signature changes, getDeclaredConstructor throws NoSuchMethodException.
     */
    static ExperimentConfig config(List<ConditionItem> allocations, Experiment... records) throws Exception {
        Constructor<ExperimentConfig> c = ExperimentConfig.class.getDeclaredConstructor(int.class, String.class,
                int.class, List.class, List.class, SegmentSet.class, RuleSet.class, List.class, List.class,
                List.class, List.class);
        c.setAccessible(true);
        return c.newInstance(4, "config", 2, Collections.emptyList(), Collections.singletonList("blue"),
                SegmentSet.DEFAULT, RuleSet.DEFAULT, allocations, Arrays.asList(records),
                Collections.emptyList(), Collections.emptyList());
    }

    /**
     * Builds a payload with one variant, default segments and rules, no second list and a null
     * LimitSet.
     */
    static TargetingPayload payload(AudienceSet audience, ActionItem variant) throws Exception {
        Constructor<TargetingPayload> c = TargetingPayload.class.getDeclaredConstructor(AudienceSet.class,
                SegmentSet.class, RuleSet.class, List.class, List.class, LimitSet.class);
        c.setAccessible(true);
        return c.newInstance(audience, SegmentSet.DEFAULT, RuleSet.DEFAULT, Collections.singletonList(variant),
                Collections.emptyList(), null);
    }

    @Test
    public void submittedConfigGivesANewStateUntilTheMissingBridge() throws Exception {
        ExperimentManager manager = Apptimize.getCore().experimentManager;
        manager.setCustomerUserId("user-1");
        ActionItem blue = new ActionItem(7L, "exp", 70L, "blue", "b", 1, 0, null,
                Collections.singletonList(new Flags("color", "blue", null)));
        ActionItem never = new ActionItem(8L, "other", 80L, "red", "r", 1, 0, null,
                Collections.singletonList(new Flags("size", 3, null)));
        // The second payload's audience is built through IntRange.fromJson, as a parsed config
        // would build it.
        ConditionItem allocation = new ConditionItem("seed", 10, Arrays.asList(
                payload(AudienceSet.createDefault(), blue),
                payload(new AudienceSet(Collections.singletonList(IntRange.fromJson(new org.json.JSONArray("[20,30]")))), never)));
        // The callback is left empty; the test reads the outcome from the manager's state instead.
        CompletionCallback callback = new CompletionCallback() {
            public void onSuccess() {
            }

            public void onFailure() {
            }
        };
        try {
            manager.submitRequest(config(Collections.singletonList(allocation)), "snapshot", "etag", true, callback);
            fail("the cross-process bridge is null (its method names are hidden)");
        } catch (NullPointerException expected) {
            // Sdk.persistState: bridge.invoke(...) after the new state is stored
        }
        // Only test 70 from the default-audience payload is enrolled; 80 is absent. The "color"
        // flag carries the value "blue" and is keyed to test id 70, the test that set it.
        CachedState state = manager.getState();
        assertNotNull(state);
        assertEquals(Collections.singleton(70L), state.getTestIds());
        assertEquals("blue", state.getValues().get("color").getValue());
        assertEquals(Long.valueOf(70L), state.getTestKeys().get("color"));
        assertTrue(state.getItems(state.getTestIds()).contains(blue));
    }
}
