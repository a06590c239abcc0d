/*
 * Exercises targeting in three parts. Conditions are built through Condition's private constructor
 * and evaluated against a context that ExperimentManager builds from custom attributes. IntRange
 * and AudienceSet are checked for inclusive bounds and rejected pairs. RolloutManager's state is
 * checked as it follows from a user id and a RolloutCheck. Evaluation is three-valued:
 * Boolean.TRUE, Boolean.FALSE, or null for unknown. The rollout test writes the static
 * Config.rolloutState, which the @After method sets back to NONE for the next test.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Targeting. Conditions' JSON keys are hidden, so conditions are made with Condition's own constructor. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class TargetingTest {
    /**
     * A null attribute gives no value source, for ATTRIBUTE and COMBINATOR conditions, whose key
     * or operands travel in value. Otherwise the source reads the custom key, which is the
     * KeyScope.CUSTOM prefix plus the name. The ClientConfig argument is passed as null.
     */
    private static Condition condition(OperatorType type, String attribute, Operator op, Object value) throws Exception {
        Constructor<Condition> c = Condition.class.getDeclaredConstructor(OperatorType.class, ValueSource.class,
                Operator.class, Object.class, ClientConfig.class);
        c.setAccessible(true);
        ValueSource source = attribute == null ? null : new ContextValueSource(KeyScope.CUSTOM.getPrefix() + attribute, null);
        return c.newInstance(type, source, op, value, null);
    }

    @After
    public void clearRollout() {
        // Written fully qualified because the imported Robolectric annotation is also named
        // Config.
        com.apptimize.Config.rolloutState = RolloutState.NONE;
    }

    @Test
    public void customAttributesOfTheManagerReachTheContextAndEachOperatorKindEvaluates() throws Exception {
        ExperimentManager manager = Apptimize.getCore().experimentManager;
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("age", 30);
        attributes.put("plan", "Gold");
        attributes.put("tags", new HashSet<String>(Arrays.asList("a", "b")));
        manager.setCustomAttributes(attributes);
        // The context is built after the attributes are set, so it holds age 30, plan "Gold" and
        // tags {a, b}.
        ExperimentContext ctx = manager.buildContext();

        assertEquals(Boolean.TRUE, condition(OperatorType.SINGLE, "age", Operator.GREATER_THAN, 18).evaluate(ctx));
        assertEquals(Boolean.FALSE, condition(OperatorType.SINGLE, "age", Operator.LESS_OR_EQUAL, 18).evaluate(ctx));
        // "gold" equals "Gold", and "g.l." matches it, so both checks pass despite the case
        // difference; IN with "GOLD" below passes the same way.
        assertEquals(Boolean.TRUE, condition(OperatorType.SINGLE, "plan", Operator.EQUALS, "gold").evaluate(ctx));
        assertEquals(Boolean.TRUE, condition(OperatorType.SINGLE, "plan", Operator.MATCHES, "g.l.").evaluate(ctx));
        assertEquals(Boolean.TRUE, condition(OperatorType.LIST, "plan", Operator.IN,
                Arrays.<Object>asList("silver", "GOLD")).evaluate(ctx));
        // NOT_IN is false because 30 is in [30, 40]; {a, b} and {b, c} intersect in b.
        assertEquals(Boolean.FALSE, condition(OperatorType.LIST, "age", Operator.NOT_IN,
                Arrays.<Object>asList(30, 40)).evaluate(ctx));
        assertEquals(Boolean.TRUE, condition(OperatorType.SET, "tags", Operator.INTERSECTS,
                new HashSet<String>(Arrays.asList("b", "c"))).evaluate(ctx));
        // EXISTS takes the full prefixed key in its value, while IS_NULL here is given the bare
        // name "missing".
        assertEquals(Boolean.TRUE, condition(OperatorType.ATTRIBUTE, null, Operator.EXISTS,
                KeyScope.CUSTOM.getPrefix() + "age").evaluate(ctx));
        assertEquals(Boolean.TRUE, condition(OperatorType.ATTRIBUTE, null, Operator.IS_NULL, "missing").evaluate(ctx));

        // unknown: an attribute the context lacks, and combinators over it (three-valued)
        Condition unknown = condition(OperatorType.SINGLE, "missing", Operator.EQUALS, "x");
        Condition yes = condition(OperatorType.SINGLE, "age", Operator.EQUALS, 30);
        Condition no = condition(OperatorType.SINGLE, "plan", Operator.EQUALS, "silver");
        // Three-valued results: AND(true, unknown) is unknown, AND(unknown, false) is false,
        // OR(unknown, true) is true, NOT(false) is true, and IS_UNKNOWN(unknown) is true.
        assertNull(unknown.evaluate(ctx));
        assertNull(condition(OperatorType.COMBINATOR, null, Operator.AND, Arrays.asList(yes, unknown)).evaluate(ctx));
        assertEquals(Boolean.FALSE, condition(OperatorType.COMBINATOR, null, Operator.AND, Arrays.asList(unknown, no)).evaluate(ctx));
        assertEquals(Boolean.TRUE, condition(OperatorType.COMBINATOR, null, Operator.OR, Arrays.asList(unknown, yes)).evaluate(ctx));
        assertEquals(Boolean.TRUE, condition(OperatorType.COMBINATOR, null, Operator.NOT, Collections.singletonList(no)).evaluate(ctx));
        assertEquals(Boolean.TRUE, condition(OperatorType.COMBINATOR, null, Operator.IS_UNKNOWN, Collections.singletonList(unknown)).evaluate(ctx));
        // an operator the library does not know (what Condition.fromJson gives while the JSON keys are hidden)
        assertNull(condition(OperatorType.UNSUPPORTED, "age", Operator.INVALID, 1).evaluate(ctx));
    }

    @Test
    public void rangesTakeTheirBoundsAndRejectBadPairs() {
        // A two-element array gives [min, max]. Both ends are inclusive, so 2 and 5 are inside, 6
        // is outside, and null is never contained.
        IntRange range = IntRange.fromJson(new JSONArray(Arrays.asList(2, 5)));
        assertEquals(2, range.getMin());
        assertEquals(5, range.getMax());
        AudienceSet audience = new AudienceSet(Collections.singletonList(range));
        assertTrue(audience.contains(2) && audience.contains(5));
        assertFalse(audience.contains(6) || audience.contains(null));
        // A descending pair and a one-element array both throw ConfigException.
        for (JSONArray bad : Arrays.asList(new JSONArray(Arrays.asList(5, 2)), new JSONArray(Collections.singletonList(1)))) {
            try {
                IntRange.fromJson(bad);
                fail();
            } catch (ConfigException expected) {
            }
        }
    }

    /**
     * Builds a RolloutCheck with fixed answers.
     */
    private static RolloutCheck check(final boolean manual, final boolean eligible) {
        return new RolloutCheck() {
            public boolean isManual() {
                return manual;
            }

            public boolean isEligible() {
                return eligible;
            }
        };
    }

    @Test
    public void rolloutBucketsComeFromTheUserIdAndAPersistedStateWins() {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        // The first id with an eligible check gives an enabled, active rollout; the second id
        // gives EXCLUDED; the first id with an ineligible check gives pending; a string that is
        // not a UUID gives DEFAULT.
        RolloutManager.initialize(ctx, "00000000-0000-0000-0000-000000000000", check(false, true));
        assertTrue(RolloutManager.isEnabled() && RolloutManager.isActive());
        RolloutManager.initialize(ctx, "00000000-0000-0000-0000-00000fffffff", check(false, true));
        assertEquals(RolloutState.EXCLUDED.getValue(), RolloutManager.getStateValue());
        RolloutManager.initialize(ctx, "00000000-0000-0000-0000-000000000000", check(false, false));
        assertTrue(RolloutManager.isPending());
        RolloutManager.initialize(ctx, "not-a-uuid", check(false, true));
        assertEquals(RolloutState.DEFAULT.getValue(), RolloutManager.getStateValue());
        // With a state already set to ACTIVE, that state wins over the bucket and the ineligible
        // manual check: the rollout is active but not enabled.
        com.apptimize.Config.rolloutState = RolloutState.ACTIVE;
        RolloutManager.initialize(ctx, "00000000-0000-0000-0000-00000fffffff", check(true, false));
        assertTrue(RolloutManager.isActive() && !RolloutManager.isEnabled());
    }
}
