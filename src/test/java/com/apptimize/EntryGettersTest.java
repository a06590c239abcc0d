/*
 * Tests the public read API of the entry class: string and int variables, typed AppCode variables,
 * tests run by name, test info, winner and instant-update info, and the customer id. stateWith
 * builds a state by submitting one config through the experiment manager, and each test then reads
 * that state through static Apptimize methods. stateWith must run before those reads, because the
 * reads answer from whatever state the last submission stored. The customer id test instead
 * restarts the library and sets it up again, to show that the id survives a new start.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import com.example.app.AppCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app's reads through the entry class after TestApp's setup; states are built as MetadataProcessTest builds them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class EntryGettersTest {
    // A state in which the user (bucketed by the customer id) is in test 7's variant, which gives these variables their values;
    // the config also holds these records.
    private static void stateWith(List<Experiment> records, Flags... variables) throws Exception {
        // The id is set first so that the submission below processes the config for user-1.
        Apptimize.getCore().experimentManager.setCustomerUserId("user-1");
        // Test 7, variant 70 named blue; the varargs variables become this variant's values, so
        // each caller picks what its variables read.
        ActionItem variant = new ActionItem(7L, "exp", 70L, "blue", "b", 1, 0, null, Arrays.asList(variables));
        // The allocation's only payload uses the default audience and holds only this variant, so
        // the user gets variant 70.
        ConditionItem allocation = new ConditionItem("seed", 10, Collections.singletonList(
                MetadataProcessTest.payload(AudienceSet.createDefault(), variant)));
        try {
            // Processing runs until the new state is stored and then ends with a
            // NullPointerException; the catch accepts only that exception, so assertions read the
            // stored state.
            Apptimize.getCore().experimentManager.submitRequest(MetadataProcessTest.config(
                    Collections.singletonList(allocation), records.toArray(new Experiment[0])), "snapshot", "etag", true, null);
            // A normal return from submitRequest is treated as unexpected.
            fail("the cross-process bridge is null (its method names are hidden)");
        } catch (NullPointerException expected) {
            // Sdk.persistState: bridge.invoke(...) after the new state is stored
        }
    }

    @Test
    public void variablesReadTheUsersVariantOrTheDefault() throws Exception {
        // There are no extra records. color and count get values and size gets none, so size must
        // fall back to the caller's default.
        stateWith(Collections.<Experiment>emptyList(), new Flags("color", "blue", null), new Flags("count", 5, null));
        assertEquals("blue", Apptimize.getStringVariable("color", "red"));
        assertEquals(5, Apptimize.getIntVariable("count", 1));
        // size is absent from the variant, so both readers return the defaults they were passed.
        assertEquals("red", Apptimize.getStringVariable("size", "red"));
        assertEquals(1, Apptimize.getIntVariable("size", 1));
        // AppCode.color reads the variant's value; AppCode.size has no value in the state and
        // reads 1.
        assertEquals("blue", Apptimize.getVariable(AppCode.color).value());
        assertEquals(1, Apptimize.getVariable(AppCode.size).value());
        // Test info is keyed by test name and tests-by-id by test id, and both come from the
        // single ActionItem: exp and 7.
        assertEquals(Collections.singleton("exp"), Apptimize.getTestInfo().keySet());
        assertEquals(Collections.singleton(7L), Apptimize.getTestsById().keySet());
    }

    @Test
    public void aTestRunsTheVariantsBlockOrItsBaseline() throws Exception {
        stateWith(Collections.<Experiment>emptyList(), new Flags("checkout", "oneTap", null));
        // ran is cleared so that the final list holds only this test's runs.
        AppCode.ran.clear();
        // The block for checkout's value in the state runs, and the returned RuntimeException
        // carries oneTap.
        RuntimeException thrown = Apptimize.runTest("checkout", AppCode.checkout());
        assertEquals("oneTap", thrown.getMessage());
        // signup has no value in the state, so the baseline block runs and runTest returns null.
        assertNull(Apptimize.runTest("signup", AppCode.checkout()));
        // The order shows that the variant block ran first and the baseline second.
        assertEquals(Arrays.asList("oneTap", "baseline"), AppCode.ran);
    }

    // A record of the config, whose one action sets the banner; a record without a category is an instant update.
    private static Experiment record(String category, String label, String banner) {
        // The records differ only in category, label and banner value, so the assertions depend
        // only on those.
        return new Experiment(SegmentSet.DEFAULT, RuleSet.DEFAULT, category, null, null, "type", 3L, label,
                Collections.singletonList(new BaseBucket(new Flags("banner", banner, null))));
    }

    @Test
    public void winnersAndInstantUpdatesAreReportedWhenTheStateGivesTheirActionsValues() throws Exception {
        // Each record applies in turn: the winner's "on" replaces the first record's "off" in the state.
        stateWith(Arrays.asList(record("shop", "old", "off"), record("shop", "winner", "on"), record(null, "update", "on")));
        // The map is keyed by label; old is absent because the winner's value replaced its banner
        // value.
        Map<String, ApptimizeInstantUpdateOrWinnerInfo> infos = Apptimize.getInstantUpdateOrWinnerInfo();
        assertEquals(new HashSet<>(Arrays.asList("winner", "update")), infos.keySet());
        // The kind is read by reflection from the declared field named type.
        Field kind = ApptimizeInstantUpdateOrWinnerInfo.class.getDeclaredField("type");
        kind.setAccessible(true);
        assertEquals(WinnerKind.WINNER, kind.get(infos.get("winner")));
        assertEquals(WinnerKind.INSTANT_UPDATE, kind.get(infos.get("update")));
    }

    @Test
    public void theCustomerIdIsReadBackAndKeptAcrossAStart() {
        // Each set replaces the id, so reading back gives the latest value.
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
