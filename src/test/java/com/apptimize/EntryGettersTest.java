package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app's reads through the entry class after TestApp's setup; states are built as MetadataProcessTest builds them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class EntryGettersTest {
    static final List<String> ran = new ArrayList<>();

    // A state in which the user (bucketed by the customer id) is in test 7's variant, which gives these variables their values.
    private static void stateWith(Flags... variables) throws Exception {
        Apptimize.getCore().experimentManager.setCustomerUserId("user-1");
        ActionItem variant = new ActionItem(7L, "exp", 70L, "blue", "b", 1, 0, null, Arrays.asList(variables));
        ConditionItem allocation = new ConditionItem("seed", 10, Collections.singletonList(
                MetadataProcessTest.payload(AudienceSet.createDefault(), variant)));
        try {
            Apptimize.getCore().experimentManager.submitRequest(
                    MetadataProcessTest.config(Collections.singletonList(allocation)), "snapshot", "etag", true, null);
            fail("the cross-process bridge is null (its method names are hidden)");
        } catch (NullPointerException expected) {
            // Sdk.persistState: bridge.invoke(...) after the new state is stored
        }
    }

    public static class Checkout extends ApptimizeTest {
        public void baseline() {
            ran.add("baseline");
        }

        public void oneTap() {
            ran.add("oneTap");
            throw new IllegalStateException("oneTap");
        }
    }

    @Test
    public void variablesReadTheUsersVariantOrTheDefault() throws Exception {
        stateWith(new Flags("color", "blue", null), new Flags("count", 5, null));
        assertEquals("blue", Apptimize.getStringVariable("color", "red"));
        assertEquals(5, Apptimize.getIntVariable("count", 1));
        assertEquals("red", Apptimize.getStringVariable("size", "red"));
        assertEquals(1, Apptimize.getIntVariable("size", 1));
        assertEquals(Collections.singleton("exp"), Apptimize.getTestInfo().keySet());
        assertEquals(Collections.singleton(7L), Apptimize.getTestsById().keySet());
    }

    @Test
    public void aTestRunsTheVariantsBlockOrItsBaseline() throws Exception {
        stateWith(new Flags("checkout", "oneTap", null));
        ran.clear();
        RuntimeException thrown = Apptimize.runTest("checkout", new Checkout());
        assertEquals("oneTap", thrown.getMessage());
        assertNull(Apptimize.runTest("signup", new Checkout()));
        assertEquals(Arrays.asList("oneTap", "baseline"), ran);
    }

    @Test
    public void theCustomerIdIsReadBackAndKeptAcrossAStart() {
        Apptimize.setCustomerUserId("user-1");
        assertEquals("user-1", Apptimize.getCustomerUserId());
        Apptimize.setCustomerUserId("user-2");
        assertEquals("user-2", Apptimize.getCustomerUserId());

        // Pairing off: the pairing manager reads its flag under the same hidden key "" as the stored id, and
        // getBoolean would meet a String there and stop the start in dispatch().
        TestApp.restart();
        Apptimize.setup(RuntimeEnvironment.getApplication(), TestApp.APP_KEY, new ApptimizeOptions().setDevicePairingEnabled(false));
        assertEquals("user-2", Apptimize.getCustomerUserId());
    }
}
