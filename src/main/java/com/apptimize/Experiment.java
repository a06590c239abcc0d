/*
 * Holds one experiment: audience and goal rule sets, optional start and end times, type, label,
 * priority, category and its build actions. fromJson treats -1 or an empty string as absent and
 * stores null, and toJson writes back only fields that are present or differ from the default
 * type. Construction pushes the priority into every Action nested in a BuildAction. The class is
 * also a visitor node whose children are its actions, and it reports which primary targets match
 * or fail for a given context.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Experiment implements ExperimentRecord, Targets, ItemContainer {

    private SegmentSet audience;
    private RuleSet goals;

    private String type;
    private Long startTime;
    private Long endTime;
    private String label;
    /**
     * Doubles as the id: getId and getPriority both return it, and the constructor passes it to
     * every nested Action.
     */
    private Long priority;
    private String category;

    /**
     * Stored as passed in; getChildren copies it, but getActions returns this same list.
     */
    private List<? extends BuildFlags> actions;

    public Experiment(SegmentSet audience, RuleSet goals, String category, Long startTime, Long endTime, String experimentType, Long priority, String label, List<? extends BuildFlags> actions) {

        this.audience = audience;
        this.goals = goals;

        this.startTime = startTime;
        this.category = category;
        this.endTime = endTime;
        this.type = experimentType;
        this.priority = priority;
        this.label = label;

        this.actions = actions;

        // Only BuildAction entries carry nested actions; other BuildFlags are kept unchanged.
        // priority may be null at this point and is passed through as is.
        for(BuildFlags action : actions) {
            if (action instanceof BuildAction) {
                BuildAction ba = (BuildAction)action;
                for(Action act : ba.getData().actions) {
                    act.apply(priority);
                }
            }
        }
    }

    public static Experiment fromJson(JSONObject obj, ClientConfig clientConfig) throws JSONException {

        SegmentSet audience = SegmentSet.fromJson(obj, clientConfig);
        RuleSet goals = RuleSet.fromJson(obj, clientConfig);

        // optLong yields -1 both for a missing key and for a stored -1, and both become null, so a
        // real -1 cannot be told apart from absence.
        Long startTime = obj.optLong(STRINGS[20], -1);
        startTime = startTime == -1 ? null : startTime;

        String type = obj.optString(STRINGS[16]);
        // A missing or empty type falls back to the STRINGS[17] default, so type is non-null after
        // parsing, which the type.equals check in toJson depends on.
        type = type == null || "".equals(type) ? STRINGS[17] : type;

        Long endTime = obj.optLong(STRINGS[15], -1);
        endTime = endTime == -1 ? null : endTime;

        String label = obj.optString(STRINGS[18]);
        // An empty label or category becomes null, so toJson leaves that key out.
        label = label == null || "".equals(label) ? null : label;

        Long priority = obj.optLong(STRINGS[13], -1);
        priority = priority == -1 ? null : priority;

        String category = obj.optString(STRINGS[19]);
        category = category == null || "".equals(category) ? null : category;

        List<BuildFlags> actions = new ArrayList<BuildFlags>();
        // Actions under the STRINGS[14] key come first, then those under STRINGS[12]; either key
        // may be absent.
        addActions(actions, obj, STRINGS[14], clientConfig);
        addActions(actions, obj, STRINGS[12], clientConfig);

        return new Experiment(audience, goals, category, startTime, endTime, type, priority, label, actions);
    }


    private static void addActions(List<BuildFlags> actions, JSONObject obj, String key, ClientConfig clientConfig) throws JSONException {
        // optJSONArray returns null for a missing or non-array value, which is skipped; an element
        // that is not an object makes getJSONObject throw JSONException.
        JSONArray acts = obj.optJSONArray(key);

        if (acts != null) {
            for (int i = 0; i < acts.length(); i++) {
                JSONObject action = acts.getJSONObject(i);
                actions.add(BuildFlags.fromJson(action, clientConfig));
            }
        }
    }


    public JSONObject toJson() throws JSONException {
        JSONObject exp = new JSONObject();

        // The audience and goal sets write their own fields into the same object before the scalar
        // fields are added.
        audience.writeTo(exp);
        goals.writeTo(exp);

        if (startTime != null) {
            exp.put(STRINGS[8], startTime.longValue());
        }

        // Type is left out when it equals the default in STRINGS[10].
        if (!type.equals(STRINGS[10])) {
            exp.put(STRINGS[9], type);
        }

        if (endTime != null) {
            exp.put(STRINGS[11], endTime.longValue());
        }

        if (label != null) {
            exp.put(STRINGS[5], label);
        }

        if (priority != null) {
            exp.put(STRINGS[6], priority.longValue());
        }

        if (category != null) {
            exp.put(STRINGS[7], category);
        }

        // An empty action list writes no key at all rather than an empty array.
        if (!actions.isEmpty()) {
            JSONArray acts = new JSONArray();
            for (BuildFlags action : actions) {
                acts.put(action.toJson());
            }
            exp.put(STRINGS[4], acts);
        }

        return exp;
    }


    @Override
    public List<Condition> getPrimaryTargets() {
        return audience.getTargets();
    }

    @Override
    public List<Condition> getSecondaryTargets() {
        return goals.getTargets();
    }

    public List<? extends BuildFlags> getActions() {
        return actions;
    }

    /**
     * With no stored category, the result depends on priority: null priority gives STRINGS[1],
     * otherwise STRINGS[0]. isSpecial and isDefault compare against this derived value, so either
     * can be true when no category was stored.
     */
    public String getCategory() {
        if (category == null || "".equals(category)) {
            if (priority == null) {
                return STRINGS[1];
            }

            return STRINGS[0];
        }

        return category;
    }

    /**
     * Returns a boxed value that is never null.
     */
    public Boolean  isSpecial() {
        return STRINGS[2].equals(getCategory());
    }

    public Boolean isDefault() {
        return STRINGS[3].equals(getCategory());
    }

    public String getType() {
        return type;
    }

    public Long getEndTime() {
        return endTime;
    }

    public Long getStartTime() {
        return startTime;
    }

    @Override
    public Long getId() {
        return priority;
    }

    @Override
    public Long getPriority() {
        return priority;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public JSONArray primaryTargetsJson(ExperimentContext ctx) throws JSONException {
        List<Condition> primaries = getPrimaryTargets();
        Collection<Condition> matching = Condition.getMatching(primaries, ctx);
        return Condition.toJsonArrayFor(matching, ctx);
    }

    @Override
    public JSONArray secondaryTargetsJson(ExperimentContext ctx) throws JSONException {
        // Built from the primary targets that fail ctx, the complement of primaryTargetsJson; the
        // goal rule set is not consulted here.
        List<Condition> primaries = getPrimaryTargets();
        Collection<Condition> failing = Condition.getNonMatching(primaries, ctx);
        return Condition.toJsonArrayFor(failing, ctx);
    }

    @Override
    public boolean accept(Visitor v) {
        return v.visit(this);
    }

    @Override
    public List<ItemContainer> getChildren() {
        // Copies the current actions into an unmodifiable list; later changes to the backing list
        // are not reflected, and callers cannot modify the copy.
        return Collections.unmodifiableList(new ArrayList<ItemContainer>(getActions()));
    }

    private static final String[] STRINGS = decode(new String[] {
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
    });

    // The string table is stored XOR-masked with a repeating five-character pattern
    private static String[] decode(String[] encoded) {
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] data = encoded[n].toCharArray();
            for (int i = 0; i < data.length; i++) {
                int mask;
                // Same scheme as the other tables but with its own masks; for example, index 9
                // gives 9 % 5 = 4, the default branch, so mask 91.
                switch (i % 5) {
                    case 0:
                        mask = 28;
                        break;
                    case 1:
                        mask = 7;
                        break;
                    case 2:
                        mask = 38;
                        break;
                    case 3:
                        mask = 102;
                        break;
                    default:
                        mask = 91;
                        break;
                }
                data[i] = (char) (data[i] ^ mask);
            }
            decoded[n] = new String(data).intern();
        }
        return decoded;
    }

}
