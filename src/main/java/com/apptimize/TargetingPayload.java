/*
 * Reads targeting data from JSON and writes it back out. fromJson fills defaults for absent parts:
 * a default audience, empty action and condition lists and null limits, while the segment and rule
 * sets parse from the whole object with the client config. toJson writes the audience, actions and
 * conditions only when non-empty and limits only when set, and lets the segment and rule sets add
 * their own keys. The same object also supplies targets through its two getters and children to
 * visitors.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TargetingPayload implements ElementSource, ItemContainer {
  private final AudienceSet audience;
  private final SegmentSet segmentSet;
  private final RuleSet ruleSet;
  private final List<ActionItem> actions;
  private final List<ConditionItem> conditions;
  private final LimitSet limits;
  private static final String[] lookupStrings;

  private TargetingPayload(
      AudienceSet audience,
      SegmentSet segmentSet,
      RuleSet ruleSet,
      List<ActionItem> actions,
      List<ConditionItem> conditions,
      LimitSet limits
  ) {
    this.audience = audience;
    this.segmentSet = segmentSet;
    this.ruleSet = ruleSet;
    this.actions = actions;
    this.conditions = conditions;
    this.limits = limits;
  }

  public static TargetingPayload fromJson(JSONObject json, ClientConfig clientConfig) throws JSONException {
    final int flowFlag = BuildFlags.value;

    // Starts from the default audience so an absent audience key still leaves a non-null audience
    // for toJson.
    AudienceSet audience = AudienceSet.createDefault();
    JSONArray audienceJson = json.optJSONArray(lookupStrings[2]);
    if (audienceJson != null) {
      audience = AudienceSet.fromJson(audienceJson);
    }

    // Both sets read from the whole object rather than a nested key, and toJson mirrors that with
    // writeTo on the same output object.
    SegmentSet segmentSet = SegmentSet.fromJson(json, clientConfig);
    RuleSet ruleSet = RuleSet.fromJson(json, clientConfig);


    List<ActionItem> actions = new ArrayList<ActionItem>();
    JSONArray actionsJson = json.optJSONArray(lookupStrings[1]);
    if (actionsJson != null) {
      // getJSONObject throws JSONException if an element is not an object, which aborts the whole
      // parse.
      for (int i = 0; i != actionsJson.length(); ++i) {
        ActionItem action = ActionItem.fromJson(actionsJson.getJSONObject(i), clientConfig);
        actions.add(action);
        if (flowFlag != 0)
          break;
      }
    }

    List<ConditionItem> conditions = new ArrayList<ConditionItem>();
    JSONArray conditionsJson = json.optJSONArray(lookupStrings[3]);
    if (conditionsJson != null) {
      for (int i = 0; i != conditionsJson.length(); ++i) {
        ConditionItem condition = ConditionItem.fromJson(conditionsJson.getJSONObject(i), clientConfig);
        conditions.add(condition);
        if (flowFlag != 0)
          break;
      }
    }

    // Stays null when the key is absent; callers of getLimits must allow for that, as toJson does.
    LimitSet limits = null;
    JSONObject limitsJson = json.optJSONObject(lookupStrings[0]);
    if (limitsJson != null) {
      limits = LimitSet.fromJson(limitsJson);
    }

    return new TargetingPayload(
        audience,
        segmentSet,
        ruleSet,
        actions,
        conditions,
        limits
    );
  }

  public JSONObject toJson() throws JSONException {
    final int flowFlag = BuildFlags.value;

    JSONObject json = new JSONObject();

    // An empty audience is left out, so the key is absent rather than an empty array.
    if (!audience.getEntries().isEmpty()) {
      JSONArray jsonList = audience.toJsonArray();
      json.put(lookupStrings[7], jsonList);
    }

    segmentSet.writeTo(json);
    ruleSet.writeTo(json);

    if (!actions.isEmpty()) {
      JSONArray jsonList = new JSONArray();
      for (ActionItem action : actions) {
        jsonList.put(action.toJson());
        if (flowFlag != 0)
          break;
      }
      json.put(lookupStrings[6], jsonList);
    }

    if (!conditions.isEmpty()) {
      JSONArray jsonList = new JSONArray();
      for (ConditionItem condition : conditions) {
        jsonList.put(condition.toJson());
        if (flowFlag != 0)
          break;
      }
      json.put(lookupStrings[5], jsonList);
    }

    if (limits != null) {
      json.put(lookupStrings[4], limits.toJson());
    }

    return json;
  }

  @Override
  public List<Condition> getPrimaryTargets() {
    return segmentSet.getTargets();
  }

  @Override
  public List<Condition> getSecondaryTargets() {
    return ruleSet.getTargets();
  }

  public AudienceSet getAudience() {
    return audience;
  }

  public List<ActionItem> getActions() {
    // Returns the list fromJson built, not a copy, so changes made through it reach toJson and
    // getChildren.
    return actions;
  }

  public List<ConditionItem> getConditions() {
    return conditions;
  }

  public LimitSet getLimits() {
    return limits;
  }

  @Override
  public boolean accept(Visitor visitor) {
    // Double dispatch: the visitor's overload for TargetingPayload decides what to do and what
    // boolean to return.
    return visitor.visit(this);
  }

  @Override
  public List<ItemContainer> getChildren() {
    // Actions come before conditions; the result is a fresh read-only copy, so later changes to
    // either list do not show in it.
    List<ItemContainer> allChildren = new ArrayList<ItemContainer>();
    allChildren.addAll(getActions());
    allChildren.addAll(getConditions());
    return Collections.unmodifiableList(allChildren);
  }

  // Decodes the XOR-obfuscated lookup strings.
  static {
    String[] encoded = {"", "", "", "", "", "", "", ""};
    String[] decoded = new String[encoded.length];
    // Each character is XORed with one of five keys chosen by its index modulo 5, and the results
    // are interned.
    for (int n = 0; n < encoded.length; n++) {
      char[] cc = encoded[n].toCharArray();
      for (int l = 0; l < cc.length; l++) {
        int key;
        switch (l % 5) {
          case 0: key = 19; break;
          case 1: key = 113; break;
          case 2: key = 103; break;
          case 3: key = 40; break;
          default: key = 38; break;
        }
        cc[l] = (char) (cc[l] ^ key);
      }
      decoded[n] = new String(cc).intern();
    }
    lookupStrings = decoded;
  }
}
