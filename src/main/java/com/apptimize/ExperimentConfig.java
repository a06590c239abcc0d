/*
 * Parses one experiment from JSON into an immutable value, writes it back to JSON, and exposes it
 * to visitors. fromJson checks the required fields and parses nested targeting, rollout,
 * condition, filter, branch and extra-item entries against the given ClientConfig. It then hands
 * everything to the private constructor, which freezes each list. toJson writes the fields back,
 * and the collect and find methods run a visitor through accept and return what it gathered.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This contains the configuration corresponding to an experiment.
 */
public class ExperimentConfig extends MetaData implements ElementSource, ItemContainer {
  private final int experimentId;
  private final String experimentName;
  private final int priority;
  private final List<String> tags;
  private final List<String> variantNames;
  private final SegmentSet targetingRules;
  private final RuleSet rolloutRules;
  private final List<ConditionItem> primaryActions;
  private final List<Experiment> filters;
  private final List<SessionNode> branches;
  private final List<SourceNode> extraItems;

  /**
   * Creates an instance with nothing set: ints are -1 and every reference is null.
   */
  public ExperimentConfig() {
    this.experimentId = -1;
    this.experimentName = null;
    this.priority = -1;
    this.tags = null;
    this.variantNames = null;
    this.targetingRules = null;
    this.rolloutRules = null;
    this.primaryActions = null;
    this.filters = null;
    this.branches = null;
    this.extraItems = null;
  }

  /**
   * Copies every list into a new unmodifiable ArrayList, so later changes to the caller's lists
   * don't show here; a null list would throw NullPointerException, which fromJson avoids by always
   * passing built lists.
   */
  private ExperimentConfig(int experimentId, String experimentName, int priority, List<String> tags, List<String> variantNames, SegmentSet targetingRules, RuleSet rolloutRules, List<ConditionItem> primaryActions, List<Experiment> filters, List<SessionNode> branches, List<SourceNode> extraItems) {
    this.experimentId = experimentId;
    this.experimentName = experimentName;
    this.priority = priority;
    this.tags = Collections.unmodifiableList(new ArrayList<>(tags));
    this.variantNames = Collections.unmodifiableList(new ArrayList<>(variantNames));
    this.targetingRules = targetingRules;
    this.rolloutRules = rolloutRules;
    this.primaryActions = Collections.unmodifiableList(new ArrayList<>(primaryActions));
    this.filters = Collections.unmodifiableList(new ArrayList<>(filters));
    this.branches = Collections.unmodifiableList(new ArrayList<>(branches));
    this.extraItems = Collections.unmodifiableList(new ArrayList<>(extraItems));
  }

  /**
   * Keys are looked up by index in jsonKeys; getInt, getString and getJSONArray throw
   * JSONException when their key is missing, while optJSONArray returns null so that list stays
   * empty.
   */
  public static ExperimentConfig fromJson(final JSONObject json, ClientConfig control) {
    try {
      final int responseType = json.getInt(jsonKeys[11]);
      // Only type 4 is accepted; any other value ends parsing with ConfigException.
      if (responseType != 4) {
        throw new ConfigException(jsonKeys[16]);
      }

      final String name = json.getString(jsonKeys[21]);
      // Rejects an empty name as well as null.
      if (name == null || "".equals(name)) {
        throw new ConfigException(jsonKeys[14]);
      }

      final int priority = json.getInt(jsonKeys[9]);

      List<String> tags = new ArrayList<>();
      JSONArray tagsJson = json.optJSONArray(jsonKeys[18]);
      if (tagsJson != null) {
        for (int i = 0; i != tagsJson.length(); ++i) {
          tags.add(tagsJson.getString(i));
        }
      }

      List<String> variantNames = new ArrayList<>();
      // Variant names are required and each must be non-empty; an empty array fails the size check
      // below, so a parsed experiment always has at least one variant.
      JSONArray variantNamesJson = json.getJSONArray(jsonKeys[10]);
      for (int i = 0; i != variantNamesJson.length(); ++i) {
        final String variantName = variantNamesJson.getString(i);
        if (variantName == null || "".equals(variantName)) {
          throw new ConfigException(jsonKeys[17]);
        }
        variantNames.add(variantName);
      }
      if (variantNames.size() == 0) {
        throw new ConfigException(jsonKeys[15]);
      }

      // Primary targeting rules and rollout
      SegmentSet targetingRules = SegmentSet.fromJson(json, control);
      RuleSet rolloutRules = RuleSet.fromJson(json, control);

      // Nested entries are parsed in array order with the same ClientConfig, and a failure in any
      // one aborts the whole parse.
      List<ConditionItem> primaryActions = new ArrayList<>();
      JSONArray conditionsJson = json.optJSONArray(jsonKeys[19]);
      if (conditionsJson != null) {
        for (int i = 0; i != conditionsJson.length(); ++i) {
          primaryActions.add(ConditionItem.fromJson(conditionsJson.getJSONObject(i), control));
        }
      }

      List<Experiment> filters = new ArrayList<>();
      JSONArray filtersJson = json.optJSONArray(jsonKeys[20]);
      if (filtersJson != null) {
        for (int i = 0; i != filtersJson.length(); ++i) {
          filters.add(Experiment.fromJson(filtersJson.getJSONObject(i), control));
        }
      }

      List<SessionNode> branches = new ArrayList<>();
      JSONArray branchesJson = json.optJSONArray(jsonKeys[13]);
      if (branchesJson != null) {
        for (int i = 0; i != branchesJson.length(); ++i) {
          branches.add(SessionNode.fromJson(branchesJson.getJSONObject(i), control));
        }
      }

      List<SourceNode> extraItems = new ArrayList<>();
      JSONArray extraItemsJson = json.optJSONArray(jsonKeys[12]);
      if (extraItemsJson != null) {
        for (int i = 0; i < extraItemsJson.length(); ++i) {
          extraItems.add(SourceNode.fromJson(extraItemsJson.getJSONObject(i), control));
        }
      }

      return new ExperimentConfig(responseType, name, priority, tags, variantNames, targetingRules, rolloutRules, primaryActions, filters, branches, extraItems);
    } catch (Throwable thrown) {
      // Catches everything, including the ConfigException and JSONException thrown above, and
      // rethrows it unchanged through sneakyThrow, so callers get the original exception though
      // fromJson declares none.
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Filled by decode when the class initializes, before fromJson or toJson can run; both methods
   * index into it.
   */
  private static final String[] jsonKeys = new String[]{
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode("")
  };

  /**
   * Always writes id, name, priority and variant names; tags, conditions, filters, branches and
   * extra items are written only when non-empty, and their key is left out otherwise.
   */
  @Override
  public JSONObject toJson() throws JSONException {
    final JSONObject contents = new JSONObject();

    contents.put(jsonKeys[5], experimentId);
    contents.put(jsonKeys[4], experimentName);
    contents.put(jsonKeys[7], priority);
    if (!tags.isEmpty()) {
      JSONArray tagJson = new JSONArray();
      for (String tag : tags) {
        tagJson.put(tag);
      }
      contents.put(jsonKeys[0], tagJson);
    }

    JSONArray variantNamesJson = new JSONArray();
    for (String variantName : variantNames) {
      variantNamesJson.put(variantName);
    }
    contents.put(jsonKeys[1], variantNamesJson);
    // Both rule sets are handed the same object to write into.
    targetingRules.writeTo(contents);
    rolloutRules.writeTo(contents);

    if (!primaryActions.isEmpty()) {
      JSONArray conditionsJson = new JSONArray();
      for (ConditionItem conditionItem : primaryActions) {
        conditionsJson.put(conditionItem.toJson());
      }
      contents.put(jsonKeys[8], conditionsJson);
    }

    if (!filters.isEmpty()) {
      JSONArray filtersJson = new JSONArray();
      for (Experiment filter : filters) {
        filtersJson.put(filter.toJson());
      }
      contents.put(jsonKeys[6], filtersJson);
    }

    if (!branches.isEmpty()) {
      JSONArray branchesJson = new JSONArray();
      for (SessionNode branch : branches) {
        branchesJson.put(branch.toJson());
      }
      contents.put(jsonKeys[3], branchesJson);
    }

    if (!extraItems.isEmpty()) {
      JSONArray extrasJson = new JSONArray();
      for (SourceNode extra : extraItems) {
        extrasJson.put(extra.toJson());
      }
      contents.put(jsonKeys[2], extrasJson);
    }

    return contents;
  }

  @Override public int getPriority() {
    return priority;
  }

  /**
   * Returns the stored list itself, not a copy; for parsed instances it is unmodifiable.
   */
  @Override public List<String> getVariantNames() {
    return variantNames;
  }

  @Override public List<Condition> getPrimaryTargets() {
    return targetingRules.getTargets();
  }

  @Override public List<Condition> getSecondaryTargets() {
    return rolloutRules.getTargets();
  }

  public List<SourceNode> getExtraItems() {
    return extraItems;
  }

  public List<Experiment> getFilters() {
    return filters;
  }

  /**
   * Runs a VariantFinder, wrapped in ViewTrackerDefault, over this experiment for the given time;
   * it reports through the AtomicReference, so the result is null if it sets nothing.
   */
  public ActionItem findVariantForTime(final long time) {
    final AtomicReference<ActionItem> appliedVariant = new AtomicReference<>();
    accept(new ViewTrackerDefault(new VariantFinder(this, time, appliedVariant)));
    return appliedVariant.get();
  }

  @Override
  public List<Flags> collectPrimaryActions() {
    final ArrayList<Flags> flags = new ArrayList<>();
    accept(new Pipeline(new PrimaryActionCollector(this, flags)));
    return flags;
  }

  public List<SessionNode> getBranches() {
    return branches;
  }

  /**
   * Like the other collectors, wraps a collector in Pipeline, lets it append to a fresh list
   * during accept, and returns that list, which the caller may modify.
   */
  public List<ActionItem> collectVariants() {
    final ArrayList<ActionItem> variants = new ArrayList<>();
    accept(new Pipeline(new VariantCollector(this, variants)));
    return variants;
  }

  public List<ExperimentRecord> collectRecords() {
    final List<ExperimentRecord> records = new ArrayList<>();
    accept(new Pipeline(new RecordCollector(this, records)));
    return records;
  }

  /**
   * Double dispatch: the visitor receives this object, and its boolean result is passed back.
   */
  @Override public boolean accept(Visitor visitor) {
    return visitor.visit(this);
  }

  /**
   * Builds a new list on each call, ordered as primary actions, filters, branches, then extra
   * items, and wraps it as unmodifiable.
   */
  @Override
  public List<ItemContainer> getChildren() {
    List<ItemContainer> allItems = new ArrayList<ItemContainer>();
    allItems.addAll(this.primaryActions);
    allItems.addAll(this.filters);
    allItems.addAll(this.branches);
    allItems.addAll(this.extraItems);
    return Collections.unmodifiableList(allItems);
  }

  // Rethrows checked exceptions without declaring them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The unchecked cast to T is erased, so the throwable is thrown as is; the RuntimeException
    // return type only lets callers write throw sneakyThrow(...), and it never returns.
    throw (T) thrown;
  }

  // Reverses the XOR masking applied to the string constants.
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      int key;
      // Same scheme as the other decoders but with its own five keys; index 3 uses 3 % 5 = 3, key
      // 15, and XOR with the same key again restores the character.
      switch (index % 5) {
        case 0:
          key = 82;
          break;
        case 1:
          key = 51;
          break;
        case 2:
          key = 99;
          break;
        case 3:
          key = 15;
          break;
        default:
          key = 48;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    return new String(chars).intern();
  }
}
