/*
 * Conditions form a tree of targeting rules that is parsed from JSON, evaluated against an
 * ExperimentContext with three-valued results (true, false, or null for unknown), and written back
 * to JSON. fromJson looks up each operator's OperatorType in a static table, and that type fixes
 * the shape of the stored value: a list of subconditions for combinators, a list of scalars, a set
 * of strings, or a single scalar. evaluate dispatches on the same type. Leaf types resolve a
 * context value through the ValueSource and compare it with the stored value, combinators recurse
 * into their children, and attribute operators inspect the context's attributes. For key-based
 * sources the class also builds request URLs by substituting placeholders and appending a ttl
 * parameter. The static initializer must finish first, because every method reads STRINGS, TAG or
 * the operator table.
 */
package com.apptimize;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Condition
{

    public static boolean debugEnabled;
    private Operator operator;
    private OperatorType operatorType;
    private ValueSource valueSource;
    /**
     * Shape depends on operatorType: List<Condition> for COMBINATOR, unmodifiable List of
     * String/Number/null for LIST, unmodifiable Set<String> for SET, and a String, a Number or
     * null otherwise; the casts in toJson and the evaluators rely on this.
     */
    private Object value;
    /**
     * Taken from fromJson and passed on to nested conditions and to ContextValueSource.
     */
    private ClientConfig environment;
    /**
     * Filled once in the static block; any operator missing from it is treated as UNSUPPORTED by
     * getOperatorType.
     */
    private static final Map<Operator, OperatorType> operatorTypes;
    static final String TAG;
    /**
     * compareVersions reads successive matches of this pattern with Integer.parseInt, so a match
     * that is not int text raises NumberFormatException, which compareStrings catches.
     */
    private static final Pattern numberPattern;
    /**
     * 83 entries built in the static block through decode; indices are used throughout as JSON
     * keys and log text.
     */
    private static final String[] STRINGS;


    /**
     * Private, so fromJson is the only place instances are created, which is what keeps value
     * consistent with operatorType.
     */
    private Condition(final OperatorType operatorType, final ValueSource valueSource, final Operator operator, final Object value, ClientConfig environment)
    {
        this.operatorType = operatorType;
        this.valueSource = valueSource;
        this.operator = operator;
        this.value = value;
        this.environment = environment;
    }

    public JSONObject toJson() throws JSONException
    {
        final JSONObject json = new JSONObject();
        // The source writes its own fields; a condition without a source, such as a combinator,
        // emits only the operator and value.
        if (valueSource != null) {
            valueSource.writeTo(json);
        }
        json.put(STRINGS[78], operatorName(operator));

        if (value != null) {
            // The value key depends on the type, so fromJson can read each shape back from the key
            // it expects.
            if (operatorType == OperatorType.COMBINATOR) {
                //noinspection unchecked
                final List<Condition> conditions = (List<Condition>) value;
                final JSONArray array = new JSONArray();
                for (final Condition condition : conditions) {
                    if (condition == null) {
                        // Malformed children were stored as null by fromJson; writing JSON null
                        // keeps the array positions unchanged.
                        array.put(JSONObject.NULL);
                    } else {
                        array.put(condition.toJson());
                    }
                }
                json.put(STRINGS[77], array);
            } else if (operatorType == OperatorType.LIST) {
                //noinspection unchecked
                final List<Object> values = (List<Object>) value;
                final JSONArray array = new JSONArray();
                for (final Object item : values) {
                    array.put(item);
                }
                json.put(STRINGS[81], array);
            } else if (operatorType == OperatorType.SET) {
                //noinspection unchecked
                final Set<Object> values = (Set<Object>) value;
                final JSONArray array = new JSONArray();
                for (final Object item : values) {
                    array.put(item);
                }
                json.put(STRINGS[80], array);
            } else {
                // SINGLE, ATTRIBUTE and UNSUPPORTED values all go under this one key.
                json.put(STRINGS[79], value);
            }
        }

        return json;
    }

    public static Condition fromJson(final JSONObject json, ClientConfig environment) throws JSONException
    {
        // Each source key checked below overwrites the previous one, so when several are present
        // the last wins: key over context over template over expression over literal.
        ValueSource valueSource = null;

        final String literalValue = json.optString(STRINGS[39], null);
        if (literalValue != null) {
            valueSource = new LiteralValueSource(literalValue);
        }

        final String expressionValue = json.optString(STRINGS[40], null);
        if (expressionValue != null) {
            valueSource = new ExpressionValueSource(expressionValue);
        }

        final String templateValue = json.optString(STRINGS[41], null);
        if (templateValue != null) {
            valueSource = new TemplateValueSource(templateValue);
        }

        final String contextValue = json.optString(STRINGS[30], null);
        if (contextValue != null) {
            valueSource = new ContextValueSource(contextValue, environment);
        }

        final String keyValue = json.optString(STRINGS[34], null);
        if (keyValue != null) {
            valueSource = new KeyValueSource(keyValue);
        }

        // A missing operator yields an empty string from optString; parseOperator then returns
        // INVALID, which is not in the table, so the condition becomes UNSUPPORTED.
        final String operatorString = json.optString(STRINGS[38]);
        final Operator operator = parseOperator(operatorString);
        final OperatorType operatorType = getOperatorType(operator);
        Object value = null;
        if (operatorType == OperatorType.COMBINATOR) {
            final JSONArray jsonArray = json.optJSONArray(STRINGS[35]);
            if (jsonArray != null) {
                final List<Condition> conditions = new ArrayList<Condition>();
                for (int i = 0; i != jsonArray.length(); ++i) {
                    // Any failure in one element, including a non-object entry or the exception
                    // thrown at the end of a nested fromJson, stores null at that index instead of
                    // failing the parent; evaluation later treats null children as unknown.
                    try {
                        final JSONObject object = jsonArray.getJSONObject(i);
                        final Condition condition = Condition.fromJson(object, environment);
                        conditions.add(condition);
                    } catch (Exception e) {
                        conditions.add(null);
                    }
                }
                value = Collections.unmodifiableList(conditions);
            }
        } else if (operatorType == OperatorType.LIST) {
            final JSONArray jsonArray = json.optJSONArray(STRINGS[29]);
            if (jsonArray != null) {
                final List<Object> values = new ArrayList<>();
                for (int i = 0; i != jsonArray.length(); ++i) {
                    if (jsonArray.isNull(i)) {
                        values.add(null);
                    } else {
                        final Object obj = jsonArray.get(i);
                        // Only strings and numbers are kept; booleans, objects and arrays become
                        // null entries, which evaluateAnyMatch treats as unknown unless another
                        // entry matches.
                        if (obj instanceof String || obj instanceof Number) {
                            values.add(jsonArray.get(i));
                        } else {
                            values.add(null);
                        }
                    }
                }
                value = Collections.unmodifiableList(values);
            }
        } else if (operatorType == OperatorType.SET && operator == Operator.INTERSECTS) {
            final JSONArray jsonArray = json.optJSONArray(STRINGS[28]);
            if (jsonArray != null) {
                final Set<String> values = new HashSet<>();
                for (int i = 0; i != jsonArray.length(); ++i) {
                    if (jsonArray.isNull(i)) {
                        values.add(null);
                    } else {
                        final Object obj = jsonArray.get(i);
                        if (obj instanceof String) {
                            values.add((String) jsonArray.get(i));
                        } else if (obj instanceof Integer || obj instanceof Number) {
                            values.add(jsonArray.get(i).toString());
                        } else {
                            values.add(null);
                        }
                    }
                }
                value = Collections.unmodifiableSet(values);
            }
        } else if (operatorType == OperatorType.SINGLE || operatorType == OperatorType.ATTRIBUTE) {
            // When the checked entry is null or absent, value stays null; otherwise the read value
            // is kept only if it is a String or a Number.
            if (json.isNull(STRINGS[36])) {
                value = null;
            } else {
                value = json.get(STRINGS[32]);
                if (!(value instanceof String) && !(value instanceof Number)) {
                    value = null;
                }
            }
        } else {
            // Unsupported operators keep whatever raw JSON value is present, and evaluate returns
            // null for them.
            ApptimizeLogger.info(TAG, STRINGS[31]);
            value = json.opt(STRINGS[37]);
        }

        // This check runs after parsing and counts only literal, expression and context sources.
        // When it fires inside a nested element, the parent's catch turns that child into null.
        if (CommonUtils.countNonNull(literalValue, expressionValue, contextValue) > 1) {
            throw new JSONException(STRINGS[33]);
        }

        return new Condition(operatorType, valueSource, operator, value, environment);
    }

    /**
     * Calls toJson on each element, so a null element throws NullPointerException; toJson itself
     * handles null children inside combinators.
     */
    public static JSONArray toJsonArray(final List<Condition> conditions) throws JSONException
    {
        final JSONArray array = new JSONArray();
        for (final Condition condition : conditions) {
            array.put(condition.toJson());
        }
        return array;
    }

    /**
     * Emits only SINGLE and LIST conditions, together with the value resolved from the context;
     * resolving may call reportMissing, and a condition without a value source would throw
     * NullPointerException here.
     */
    public JSONObject serializeFor(final ExperimentContext context) throws JSONException
    {
        if (operatorType != OperatorType.SINGLE && operatorType != OperatorType.LIST) {
            return null;
        }

        final JSONObject value = toJson();
        // The context value is added next to the condition's own fields, so the output shows both
        // sides of the comparison.
        value.put(STRINGS[6], resolveValue(context));
        return value;
    }

    /**
     * Evaluates each condition once; an unknown result (null) counts as not matching.
     */
    public static Set<Condition> getMatching(final List<Condition> conditions, final ExperimentContext context)
    {
        final Set<Condition> matching = new HashSet<Condition>();
        for (final Condition condition : conditions) {
            final Boolean result = condition.evaluate(context);
            if (result != null && result) {
                matching.add(condition);
            }
        }
        return matching;
    }

    /**
     * Returns every condition that evaluated to false or to unknown; duplicates in the input
     * collapse because a set is used.
     */
    public static Set<Condition> getNonMatching(final List<Condition> conditions, final ExperimentContext context)
    {
        final Set<Condition> result = new HashSet<Condition>(conditions);
        result.removeAll(getMatching(conditions, context));
        return result;
    }

    /**
     * Conditions for which serializeFor returns null (every type other than SINGLE and LIST) are
     * left out of the array.
     */
    public static JSONArray toJsonArrayFor(final Collection<Condition> conditions, final ExperimentContext context) throws JSONException
    {
        final JSONArray array = new JSONArray();
        for (final Condition condition : conditions) {
            final JSONObject object = condition.serializeFor(context);
            if (object != null) {
                array.put(object);
            }
        }
        return array;
    }

    /**
     * @return  true if the condition matches,
     *          false if the condition does not match,
     *          null if it is unknown to the SDK
     */
    public Boolean evaluate(final ExperimentContext context)
    {
        // Unsupported operators give unknown rather than false, so combinators above this
        // condition can propagate the uncertainty.
        if (operatorType == OperatorType.UNSUPPORTED) {
            ApptimizeLogger.info(TAG, STRINGS[66]);
            return null;
        }

        if (operatorType == OperatorType.SINGLE || operatorType == OperatorType.LIST || operatorType == OperatorType.SET) {
            if (valueSource != null) {
                // The version flag is read from the source before the value is resolved, and it is
                // passed on to the SINGLE and LIST comparisons.
                final boolean compareAsVersion = valueSource.comparesAsVersion(context);
                final Object contextValue = resolveValue(context);
                // A null context value falls through to the final return null, so an unresolvable
                // value means unknown, not false.
                if (contextValue != null) {
                    if (operatorType == OperatorType.SINGLE) {
                        return evaluateSingle(contextValue, compareAsVersion);
                    }
                    if (operatorType == OperatorType.LIST) {
                        return evaluateAnyMatch(contextValue, compareAsVersion);
                    }
                    if (operatorType == OperatorType.SET) {
                        return evaluateSetIntersects(contextValue);
                    }
                    return false;
                }
            } else {
                // no valuesource set
                ApptimizeLogger.warningForced(TAG, STRINGS[65]);
            }
        } else if (operatorType == OperatorType.COMBINATOR) {
            return evaluateCombinator(context);
        } else if (operatorType == OperatorType.ATTRIBUTE) {
            // Attribute operators ignore the value source and use the stored value as an attribute
            // key.
            return evaluateAttribute(context.getAttributes());
        } else {
            ApptimizeLogger.error(TAG, STRINGS[64] + operatorType);
            return null;
        }

        return null;
    }

    /**
     * True when the two sets share at least one element. For example, condition {"a","b"} and
     * context {"b","c"} retain {"b"}, so the result is true. The context value must be a Set of
     * strings, or the cast throws ClassCastException.
     */
    private Boolean evaluateSetIntersects(Object contextValue) {
        if (operatorType != OperatorType.SET) {
            throw new IllegalStateException();
        }
        // We want to check that the contextValue Set includes any of the items in `value`
        if (value == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        final Set<String> conditionSet = (Set<String>) value;

        if (contextValue == null) {
            ApptimizeLogger.info(TAG, STRINGS[51]);
            return null;
        }
        ApptimizeLogger.verboseForced(TAG, STRINGS[48] + operatorName(operator) + STRINGS[49] + contextValue + STRINGS[50] + conditionSet);
        @SuppressWarnings("unchecked")
        final Set<String> contextSet = (Set<String>) contextValue;
        // Intersects a copy, because the stored set is unmodifiable and must not change between
        // evaluations.
        final Set<String> mergedSet = new HashSet<String>(conditionSet);
        mergedSet.retainAll(contextSet);
        return new Boolean(!mergedSet.isEmpty());
    }

    /**
     * Children are evaluated left to right and evaluation stops early once the outcome is decided,
     * so later children may never run.
     */
    private Boolean evaluateCombinator(final ExperimentContext context)
    {
        if (operatorType != OperatorType.COMBINATOR) {
            throw new IllegalStateException();
        }

        if (value == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        final List<Condition> subconditions = (List<Condition>) value;

        // An empty list is unknown for every operator, including AND, which would otherwise be
        // vacuously true.
        if (subconditions.size() < 1) {
            ApptimizeLogger.debugForced(TAG, STRINGS[63]);
            return null;
        }

        // False dominates and unknown beats true. For example, [true, null, false] gives false,
        // while [true, null] gives null.
        if (operator == Operator.AND) {
            Boolean result = true;
            for (final Condition condition : subconditions) {
                if (condition != null) {
                    final Boolean subresult = condition.evaluate(context);
                    if (subresult == null) {
                        result = null;
                    } else if (!subresult) {
                        return false;
                    }
                } else {
                    result = null;
                }
            }
            return result;
        } else if (operator == Operator.OR) {
            Boolean result = false;
            for (final Condition condition : subconditions) {
                if (condition != null) {
                    final Boolean subresult = condition.evaluate(context);
                    if (subresult == null) {
                        result = null;
                    } else if (subresult) {
                        return true;
                    }
                } else {
                    result = null;
                }
            }
            return result;
        } else if (operator == Operator.NOT) {
            if (subconditions.size() != 1) {
                ApptimizeLogger.error(TAG, STRINGS[60]);
                return null;
            }
            final Condition operand = subconditions.get(0);
            if (operand == null) {
                return null;
            }
            final Boolean operandResult = operand.evaluate(context);
            if (operandResult == null) {
                return null;
            }
            return !operandResult;
        } else if (operator == Operator.IS_UNKNOWN || operator == Operator.IS_KNOWN) {
            if (subconditions.size() != 1) {
                ApptimizeLogger.error(TAG, STRINGS[62] + operatorName(operator) + STRINGS[61]);
                return null;
            }
            final Condition condition = subconditions.get(0);
            if (condition == null) {
                return operator == Operator.IS_UNKNOWN;
            }
            final Boolean subResult = condition.evaluate(context);
            if (subResult == null) {
                return operator == Operator.IS_UNKNOWN;
            }
            return operator != Operator.IS_UNKNOWN;
        }

        return null;
    }

    /**
     * Compares the context value (left) against the stored scalar (right) with this condition's
     * own operator.
     */
    private Boolean evaluateSingle(final Object contextValue, final boolean compareAsVersion)
    {
        if (operatorType != OperatorType.SINGLE) {
            throw new IllegalStateException();
        }
        if (contextValue == null) {
            ApptimizeLogger.info(TAG, STRINGS[52]);
            return null;
        }

        return compareValues(contextValue, operator, value, compareAsVersion);
    }

    /**
     * Finds whether the context value equals any list entry, then applies IN or NOT_IN; an unknown
     * result is returned as is, never negated.
     */
    private Boolean evaluateAnyMatch(final Object contextValue, final boolean compareAsVersion)
    {
        if (operatorType != OperatorType.LIST) {
            throw new IllegalStateException();
        }
        if (value == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        final List<Object> targetValues = (List<Object>) value;

        if (contextValue == null) {
            ApptimizeLogger.info(TAG, STRINGS[76]);
            return null;
        }

        ApptimizeLogger.verboseForced(TAG, STRINGS[72] + operatorName(operator) + STRINGS[75] + contextValue + STRINGS[70] + targetValues);
        Boolean result = false;

        for (final Object targetValue : targetValues) {
            if (targetValue != null) {
                // Exact Java equality is tried first; if it fails, the coerced EQUALS comparison
                // below still runs. For example, Integer 3 against "3" fails equals, but
                // compareValues parses "3" to 3.0 and matches.
                if (contextValue.equals(targetValue)) {
                    result = true;
                    ApptimizeLogger.verboseForced(TAG, STRINGS[74] + contextValue + STRINGS[69] + targetValue);
                    break;
                }
                final Boolean matches = compareValues(contextValue, Operator.EQUALS, targetValue, compareAsVersion);
                if (matches != null) {
                    if (matches) {
                        result = true;
                        break;
                    }
                } else {
                    // Unknown is only provisional: a later match still sets true and stops the
                    // loop. For example, context "b" against ["a", null] ends null, while context
                    // "a" against [null, "a"] ends true.
                    result = null;
                }
            } else {
                result = null;
                ApptimizeLogger.verboseForced(TAG, STRINGS[71] + contextValue + STRINGS[73]);
            }
        }

        if (result == null) {
            return null;
        }

        switch (operator) {
            case NOT_IN:
                return !result;
            case IN:
                return result;
            default:
                return null;
        }
    }

    /**
     * When one side is a number and the other a string, the string is parsed as a double. If
     * parsing fails, the types stay mixed and the result is null with a warning. Any left-hand
     * type not handled below, such as a Set, also gives null.
     */
    private static Boolean compareValues(Object lhs, final Operator operator, Object rhs, final boolean compareAsVersion)
    {
        if (lhs == null) {
            return null;
        }

        if (lhs instanceof Number && rhs instanceof String) {
            try {
                rhs = Double.valueOf((String) rhs);
            } catch (NumberFormatException ignored) {
            }
        }
        if (lhs instanceof String && rhs instanceof Number) {
            try {
                lhs = Double.valueOf((String) lhs);
            } catch (NumberFormatException ignored) {
            }
        }

        if (lhs instanceof String) {
            if (rhs == null) {
                ApptimizeLogger.warning(TAG, STRINGS[21]);
                return null;
            } else if (rhs instanceof String) {
                return compareStrings((String) lhs, operator, (String) rhs, compareAsVersion);
            } else {
                ApptimizeLogger.warning(TAG, STRINGS[27] + rhs + STRINGS[17] + rhs.getClass() + STRINGS[25]);
                return null;
            }
        } else if (lhs instanceof Number) {
            if (rhs == null) {
                ApptimizeLogger.warning(TAG, STRINGS[19]);
                return null;
            } else if (rhs instanceof Number) {
                return compareDoubles(((Number) lhs).doubleValue(), operator, ((Number) rhs).doubleValue());
            } else {
                ApptimizeLogger.warning(TAG, STRINGS[23] + rhs + STRINGS[26] + rhs.getClass() + STRINGS[22]);
                return null;
            }
        } else if (lhs instanceof Boolean && rhs == null && operator == Operator.IS_TRUE) {
            return (boolean) lhs;
        } else if (lhs instanceof Boolean && rhs instanceof String) {
            final String rhsString = (String) rhs;
            if (rhsString.equals(STRINGS[18])) {
                rhs = true;
            } else if (rhsString.equals(STRINGS[20])) {
                rhs = false;
            } else {
                ApptimizeLogger.warning(TAG, STRINGS[24] + rhs);
                return null;
            }
            return compareBooleans((boolean) lhs, operator, (boolean) rhs);
        } else {
            return null;
        }
    }

    /**
     * Only EQUALS is defined for booleans; every other operator logs and gives unknown.
     */
    private static Boolean compareBooleans(final boolean lhs, final Operator operator, final boolean rhs)
    {
        ApptimizeLogger.verboseForced(TAG, STRINGS[7] + operatorName(operator) + STRINGS[9] + lhs + STRINGS[10] + rhs);
        switch (operator) {
            case EQUALS:
                return lhs == rhs;
            default:
                ApptimizeLogger.warning(TAG, STRINGS[8] + operator);
                return null;
        }
    }

    private static Boolean compareDoubles(final double lhs, final Operator operator, final double rhs)
    {
        ApptimizeLogger.verboseForced(TAG, STRINGS[54] + operatorName(operator) + STRINGS[55] + lhs + STRINGS[53] + rhs);
        // An absolute tolerance of 1e-8 absorbs rounding. For example, 0.1 + 0.2 differs from 0.3
        // by about 5.5e-17, so EQUALS is true, and GREATER_THAN needs lhs to exceed rhs by more
        // than 1e-8.
        final double epsilon = 0.00000001;
        if (operator == Operator.EQUALS) {
            return Math.abs(lhs - rhs) < epsilon;
        } else if (operator == Operator.NOT_EQUALS) {
            return Math.abs(lhs - rhs) > epsilon;
        } else if (operator == Operator.GREATER_THAN) {
            return lhs - rhs > epsilon;
        } else if (operator == Operator.GREATER_OR_EQUAL) {
            // The or-equal forms accept values up to epsilon on the wrong side, so lhs = rhs -
            // 1e-9 still counts as greater or equal.
            return lhs - rhs > -epsilon;
        } else if (operator == Operator.LESS_THAN) {
            return lhs - rhs < -epsilon;
        } else if (operator == Operator.LESS_OR_EQUAL) {
            return lhs - rhs < epsilon;
        } else {
            return null;
        }
    }

    private static Boolean compareStrings(final String lhs, final Operator operator, final String rhs, final boolean compareAsVersion)
    {
        ApptimizeLogger.verboseForced(TAG, STRINGS[45] + operatorName(operator) + STRINGS[42] + lhs + STRINGS[44] + rhs);
        // The regex operators apply whether or not version comparison is requested.
        if (operator == Operator.MATCHES) {
            return matchesRegex(lhs, rhs);
        } else if (operator == Operator.NOT_MATCHES) {
            final Boolean result = matchesRegex(lhs, rhs);
            return (result == null) ? null : !result;
        } else if (!compareAsVersion) {
            if (operator == Operator.EQUALS) {
                return lhs.toLowerCase().equals(rhs.toLowerCase());
            } else if (operator == Operator.NOT_EQUALS) {
                return !lhs.toLowerCase().equals(rhs.toLowerCase());
            }
            return null;
        } else {
            // In version mode every operator is decided by the sign of compareVersions; a numeric
            // part too large for an int makes the comparison unknown.
            try {
                if (operator == Operator.EQUALS) {
                    return compareVersions(lhs, rhs) == 0;
                } else if (operator == Operator.NOT_EQUALS) {
                    return compareVersions(lhs, rhs) != 0;
                } else if (operator == Operator.GREATER_THAN) {
                    return compareVersions(lhs, rhs) > 0;
                } else if (operator == Operator.GREATER_OR_EQUAL) {
                    return compareVersions(lhs, rhs) >= 0;
                } else if (operator == Operator.LESS_THAN) {
                    return compareVersions(lhs, rhs) < 0;
                } else if (operator == Operator.LESS_OR_EQUAL) {
                    return compareVersions(lhs, rhs) <= 0;
                }
                return null;
            } catch (NumberFormatException e) {
                ApptimizeLogger.error(TAG, STRINGS[43], e);
                return null;
            }
        }
    }

    /**
     * Case-insensitive match of the whole string (matches, not find). The pattern is compiled on
     * every call, and an invalid pattern gives unknown, so NOT_MATCHES is unknown as well.
     */
    private static Boolean matchesRegex(final String lhs, final String rhs)
    {
        try {
            return Pattern.compile(rhs, Pattern.CASE_INSENSITIVE).matcher(lhs).matches();
        } catch (PatternSyntaxException exception) {
            ApptimizeLogger.errorForced(TAG, STRINGS[82] + rhs);
            return null;
        }
    }

    /**
     * The stored value names an attribute key. IS_NULL is true when the key is missing, mapped to
     * null, or its lookup throws; EXISTS only checks presence. IS_OPERATOR instead tests whether
     * the string parses as an operator name.
     */
    private Boolean evaluateAttribute(final Attributes attributes)
    {
        if (value != null && value instanceof String) {
            if (operator == Operator.IS_NULL) {
                return lookupValue((String) value, attributes) == null;
            } else if (operator == Operator.IS_NOT_NULL) {
                return lookupValue((String) value, attributes) != null;
            } else if (operator == Operator.EXISTS) {
                return isKeyPresent((String) value, attributes);
            } else if (operator == Operator.NOT_EXISTS) {
                return !isKeyPresent((String) value, attributes);
            } else if (operator == Operator.IS_OPERATOR) {
                return parseOperator((String) value) != Operator.INVALID;
            } else if (operator == Operator.IS_NOT_OPERATOR) {
                return parseOperator((String) value) == Operator.INVALID;
            }

            ApptimizeLogger.warning(TAG, STRINGS[47] + operatorName(operator));
            return null;
        }

        // With no string key, the condition is judged as if the attribute were absent: the
        // negative operators are true and the positive ones false. For example, a Number value
        // with IS_NULL gives true.
        if (operator == Operator.IS_NULL || operator == Operator.NOT_EXISTS || operator == Operator.IS_NOT_OPERATOR) {
            return Boolean.TRUE;
        } else if (operator == Operator.IS_NOT_NULL || operator == Operator.EXISTS || operator == Operator.IS_OPERATOR) {
            return Boolean.FALSE;
        }

        ApptimizeLogger.warning(TAG, STRINGS[46] + operatorName(operator));
        return null;
    }

    /**
     * Presence is checked first, so getValue is never called for a missing key. A RuntimeException
     * from the lookup is logged and treated as a null value.
     */
    private static Object lookupValue(final String key, final Attributes attributes)
    {
        if (!isKeyPresent(key, attributes)) {
            return null;
        }
        try {
            final Object object = attributes.getValue(key);
            if (object == null) {
                ApptimizeLogger.debugForced(TAG, STRINGS[56] + key);
            }
            return object;
        } catch (RuntimeException e) {
            ApptimizeLogger.error(TAG, STRINGS[57] + key, e);
            ApptimizeLogger.debugForced(TAG, STRINGS[58] + key);
            return null;
        }
    }

    private static boolean isKeyPresent(final String key, final Attributes attributes)
    {
        final boolean present = attributes.contains(key);
        if (!present) {
            ApptimizeLogger.debugForced(TAG, STRINGS[14] + key + STRINGS[15]);
        }
        return present;
    }

    /**
     * Valid only for leaf types, and callers invoke it only for those; a null result is reported
     * to the source before it is returned.
     */
    private Object resolveValue(final ExperimentContext context) {
        Object result = null;

        if (operatorType == OperatorType.SINGLE || operatorType == OperatorType.LIST) {
            result = valueSource.resolve(context);
            if (result == null) {
                valueSource.reportMissing();
            }
        } else if (operatorType == OperatorType.SET) {
            result = valueSource.resolve(context);
            if (result == null) {
                valueSource.reportMissing();
            }
        } else {
            // Reaching here means a caller asked a combinator or attribute condition for a context
            // value.
            throw new IllegalStateException(STRINGS[13]);
        }

        return result;
    }

    /**
     * Despite the name, the strings collected are the URLs built by resolveKey. It recurses
     * through combinators and skips malformed children. An SdkException from an unmapped key
     * propagates out of this method.
     */
    public Set<String> getRequiredKeys(final ExperimentContext context)
    {
        final HashSet<String> result = new HashSet<String>();
        collectRequiredKeys(result, context);
        return result;
    }

    private void collectRequiredKeys(final Set<String> result, final ExperimentContext context)
    {
        if (value != null && operatorType == OperatorType.COMBINATOR) {
            //noinspection unchecked
            for (final Condition subcondition : (List<Condition>) value) {
                // malformed subconditions are stored as null
                if (subcondition != null) {
                    subcondition.collectRequiredKeys(result, context);
                }
            }
        } else {
            final String key = resolveKey(context);
            // Null comes from non-key sources and from URLs with an unfilled placeholder; empty
            // strings are also skipped.
            if (key != null && "".compareTo(key) != 0) {
                result.add(key);
            }
        }
    }

    /**
     * Only key sources produce a result. The key is mapped through the config's URL table to a
     * template, and the template is then filled with the context's placeholders and ttl. Every
     * throwable is rethrown unchanged through rethrow.
     */
    private String resolveKey(final ExperimentContext context)
    {
        try {
            if (valueSource instanceof KeyValueSource) {
                final String key = ((KeyValueSource) valueSource).getKey();

                String url = null;
                if (key != null) {
                    url = (String) context.getConfig().getUrls().get(key);
                }

                if (url == null) {
                    throw new SdkException(STRINGS[16]);
                }

                return buildUrl(url, context.getPlaceholders(), context.getTtl());
            }

            return null;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Returns null when any placeholder in the template has no replacement; otherwise it appends
     * the ttl as a query parameter. A malformed result URL throws MalformedURLException through
     * rethrow.
     */
    public static String buildUrl(final String urlTemplate, final Map<String, Object> placeHolderReplacements, final int ttl) {
        try {
            final String partiallyResolvedUrl = substitutePlaceholders(urlTemplate, placeHolderReplacements);
            if (partiallyResolvedUrl == null) {
                return null;
            }
            final URL url = Condition.appendQueryParams(new URL(partiallyResolvedUrl), STRINGS[59], Integer.toString(ttl));
            return url.toString();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Substitutes the placeholders in a url template
     */
    static String substitutePlaceholders(final String urlTemplate, Map<String, Object> placeHolderReplacements) {
        // The pattern's group 1 is the placeholder name, which is looked up in the map; a single
        // missing name makes the whole result null.
        try {
            String partiallyResolvedUrl = urlTemplate;

            String variableName;
            Object variableValue;
            Pattern p = Pattern.compile(STRINGS[11]);
            Matcher m = p.matcher(partiallyResolvedUrl);
            while (m.find()) {
                variableName = m.group(1);
                variableValue = placeHolderReplacements.get(variableName);

                if (variableValue != null) {
                    // Make sure the actual url isn't escaped
                    String escapedValue = URLEncoder.encode(variableValue.toString(), STRINGS[12]);
                    partiallyResolvedUrl = m.replaceFirst(escapedValue);
                    int startPosition = m.start(0) + escapedValue.length();
                    // The string has changed, so a new matcher is built; its region starts just
                    // past the inserted value, so the next find does not scan substituted text
                    // again.
                    m = p.matcher(partiallyResolvedUrl);
                    m.region(startPosition, partiallyResolvedUrl.length());
                } else {
                    return null;
                }

            }
            return partiallyResolvedUrl;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Takes and escaps the key and value and packs it into a query parameter added to the url
     */
    static URL appendQueryParams(final URL url, final String key, final String value) {
        try {
            String prefix = "";
            if (url.getQuery() == null || url.getQuery().length() == 0) {
                prefix = "";
            } else {
                prefix = "";
            }

            // Key and value are each URL-encoded and appended to the existing URL text. The result
            // is parsed into a new URL, so an invalid combination throws through rethrow.
            String queryParameter = prefix + URLEncoder.encode(key.toString(), STRINGS[3]) + "" + URLEncoder.encode(value.toString(), STRINGS[2]);
            return new URL(url.toString()+queryParameter);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Compares the numeric runs of both strings pairwise, and the first unequal pair decides with
     * -1 or 1. A side that has run out counts as 0, so matches 1,0 against 1 compare equal, while
     * 1,10 against 1,9 return 1 because 10 > 9.
     */
    static int compareVersions(final String lhs, final String rhs)
    {
        final Matcher matcher1 = numberPattern.matcher(lhs);
        final Matcher matcher2 = numberPattern.matcher(rhs);
        boolean moreDigits1 = true;
        boolean moreDigits2 = true;
        // The loop ends only after both matchers are exhausted, so trailing parts on either side
        // are still compared against 0.
        while (moreDigits1 || moreDigits2) {
            int digit1 = 0;
            int digit2 = 0;
            moreDigits1 = matcher1.find();
            if (moreDigits1) {
                digit1 = Integer.parseInt(matcher1.group());
            }
            moreDigits2 = matcher2.find();
            if (moreDigits2) {
                digit2 = Integer.parseInt(matcher2.group());
            }
            if (digit1 < digit2) {
                return -1;
            }
            if (digit1 > digit2) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Operators missing from the table, including INVALID, become UNSUPPORTED, which makes
     * evaluate return unknown.
     */
    static OperatorType getOperatorType(final Operator operator)
    {
        if (operatorTypes.containsKey(operator)) {
            return operatorTypes.get(operator);
        }
        ApptimizeLogger.warning(TAG, STRINGS[1] + operator + STRINGS[0]);
        return OperatorType.UNSUPPORTED;
    }

    /**
     * INVALID is logged but still returned as its toString, so toJson never fails on the operator
     * field.
     */
    static String operatorName(final Operator operator)
    {
        if (operator == Operator.INVALID) {
            ApptimizeLogger.warning(TAG, STRINGS[67] + operator + STRINGS[68]);
        }
        return operator.toString();
    }

    /**
     * Unrecognized names map to INVALID rather than throwing, so one bad operator makes only that
     * condition unsupported.
     */
    static Operator parseOperator(final String operatorName)
    {
        final Operator result = Operator.fromString(operatorName);
        if (result == Operator.INVALID) {
            ApptimizeLogger.warningForced(TAG, STRINGS[4] + operatorName + STRINGS[5]);
        }
        return result;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable is thrown unchanged. T is
        // inferred as a runtime exception at each call site, which is why callers need no throws
        // clause and can write throw rethrow(x).
        throw (T) thrown;
    }

    /**
     * XORs each character with one of five masks, chosen by position modulo 5 and repeating, so
     * applying it twice restores the input. The result is interned.
     */
    private static String decode(final String text)
    {
        char[] chars = text.toCharArray();
        int len = chars.length;
        for (int i = 0; len > i; i++)
        {
            int mask = 0;
            switch (i % 5)
            {
                case 0:
                {
                    mask = 42;
                    break;
                }
                case 1:
                {
                    mask = 77;
                    break;
                }
                case 2:
                {
                    mask = 25;
                    break;
                }
                case 3:
                {
                    mask = 110;
                    break;
                }
                default:
                {
                    mask = 105;
                    break;
                }
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    static {
        // Everything below must run before any other method: STRINGS and TAG are used in logging,
        // the table drives getOperatorType, and numberPattern is used by compareVersions.
        String[] strings = new String[83];
        for (int count = 0; count < strings.length; count++)
        {
            strings[count] = decode("");
        }
        STRINGS = strings;
        TAG = Condition.class.getSimpleName();
        operatorTypes = new HashMap<Operator, OperatorType>();
        // An operator added to the enum but not registered here becomes UNSUPPORTED, and evaluate
        // returns unknown for it.
        Condition.operatorTypes.put(Operator.EQUALS, OperatorType.SINGLE);
        Condition.operatorTypes.put(Operator.NOT_EQUALS, OperatorType.SINGLE);
        Condition.operatorTypes.put(Operator.MATCHES, OperatorType.SINGLE);
        Condition.operatorTypes.put(Operator.NOT_MATCHES, OperatorType.SINGLE);
        Condition.operatorTypes.put(Operator.GREATER_THAN, OperatorType.SINGLE);
        Condition.operatorTypes.put(Operator.GREATER_OR_EQUAL, OperatorType.SINGLE);
        Condition.operatorTypes.put(Operator.LESS_THAN, OperatorType.SINGLE);
        Condition.operatorTypes.put(Operator.LESS_OR_EQUAL, OperatorType.SINGLE);
        Condition.operatorTypes.put(Operator.IS_TRUE, OperatorType.SINGLE);
        Condition.operatorTypes.put(Operator.IN, OperatorType.LIST);
        Condition.operatorTypes.put(Operator.NOT_IN, OperatorType.LIST);
        Condition.operatorTypes.put(Operator.INTERSECTS, OperatorType.SET);
        Condition.operatorTypes.put(Operator.AND, OperatorType.COMBINATOR);
        Condition.operatorTypes.put(Operator.OR, OperatorType.COMBINATOR);
        Condition.operatorTypes.put(Operator.NOT, OperatorType.COMBINATOR);
        Condition.operatorTypes.put(Operator.IS_UNKNOWN, OperatorType.COMBINATOR);
        Condition.operatorTypes.put(Operator.IS_KNOWN, OperatorType.COMBINATOR);
        Condition.operatorTypes.put(Operator.IS_NULL, OperatorType.ATTRIBUTE);
        Condition.operatorTypes.put(Operator.IS_NOT_NULL, OperatorType.ATTRIBUTE);
        Condition.operatorTypes.put(Operator.EXISTS, OperatorType.ATTRIBUTE);
        Condition.operatorTypes.put(Operator.NOT_EXISTS, OperatorType.ATTRIBUTE);
        Condition.operatorTypes.put(Operator.IS_OPERATOR, OperatorType.ATTRIBUTE);
        Condition.operatorTypes.put(Operator.IS_NOT_OPERATOR, OperatorType.ATTRIBUTE);
        numberPattern = Pattern.compile(decode(""));
    }
}
