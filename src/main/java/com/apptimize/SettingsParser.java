/*
 * Converts typed setting models into flag lists and enrollment records. buildEntry wraps a
 * bundle's settings in an Enrollment that uses the default segment and rule sets and a session id
 * derived from the version, then pairs it with the bundle's stats. putEntry stores that result
 * keyed by version, while indexEntry indexes its first flag by key. collectMatching applies the
 * same conversion to the default settings of experiment variants whose names appear in the given
 * set.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SettingsParser {
    private static final String[] STRINGS;

    // The string table is stored XOR-encoded and decoded once at class load.
    static {
        String[] values = {"", ""};
        int[] key = {98, 34, 97, 123, 50};
        for (int index = 0; index < values.length; index++) {
            char[] chars = values[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                chars[position] = (char) (chars[position] ^ key[position % key.length]);
            }
            values[index] = new String(chars).intern();
        }
        STRINGS = values;
    }

    /**
     * Entries are keyed by settings version, so a later bundle with the same version replaces the
     * earlier one. Bundles that yield no values are skipped.
     */
    public static void putEntry(ConfigBundle configBundle, Map<Long, EnrollmentEntry> entries) {
        long version = configBundle.settings.getVersion();
        EnrollmentEntry entry = buildEntry(configBundle);
        if (entry != null) {
            entries.put(version, entry);
        }
    }

    /**
     * Only the first value is indexed, and only when it is a Flag. Both maps are keyed by the
     * flag's key, so a repeated key keeps the latest bundle's flag and version.
     */
    public static void indexEntry(ConfigBundle configBundle, Map<String, Flag> flagIndex, Map<String, Long> versionIndex) {
        String name = configBundle.name;
        long version = configBundle.settings.getVersion();
        EnrollmentEntry entry = buildEntry(configBundle);
        if (entry == null) {
            return;
        }
        if (!entry.enrollment.getValues().isEmpty()) {
            Flags flags = entry.enrollment.getValues().get(0);
            if (flags instanceof Flag) {
                Flag flag = (Flag) flags;
                flagIndex.put(flag.getKey(), flag);
                versionIndex.put(flag.getKey(), version);
            }
        }
    }

    public static EnrollmentEntry buildEntry(ConfigBundle configBundle) {
        Enrollment enrollment = buildRecord(configBundle.settings, configBundle.name);
        return enrollment == null ? null : new EnrollmentEntry(enrollment, configBundle.stats);
    }

    /**
     * The session id is a string-table prefix followed by the decimal version; version 42, for
     * example, gives that prefix plus "42". The trailing 1, 1 arguments are the same for every
     * record built here.
     */
    private static Enrollment buildRecord(SettingsModel settings, String name) {
        long version = settings.getVersion();
        String sessionId = STRINGS[1] + String.valueOf(version);
        List<Flags> values = toValues(settings, name);
        if (values == null) {
            return null;
        }
        return new Enrollment(SegmentSet.DEFAULT, RuleSet.DEFAULT, version, null, name, null, sessionId, values,
                null, 1, 1);
    }

    /**
     * Scalar models give an immutable single-element list, or null when their boxed value is null.
     * List models flatten every entry of every item into one list, which may be empty. Any other
     * model type throws IllegalArgumentException.
     */
    public static List<Flags> toValues(SettingsModel settings, String name) {
        Flags settingValue;
        if (settings instanceof BoolSettingModel) {
            settingValue = new BoolFlag(name, ((BoolSettingModel) settings).getValue(), false, SegmentSet.DEFAULT, RuleSet.DEFAULT);
        } else if (settings instanceof StringSettingModel) {
            String value = ((StringSettingModel) settings).getValue();
            // Returning null makes buildRecord, and so buildEntry, return null, so the setting is
            // skipped rather than given a flag with no value.
            if (value == null) return null;
            settingValue = new StringFlag(name, value, false, SegmentSet.DEFAULT, RuleSet.DEFAULT);
        } else if (settings instanceof IntSettingModel) {
            Integer value = ((IntSettingModel) settings).getValue();
            if (value == null) return null;
            settingValue = new IntFlag(name, value.intValue(), false, SegmentSet.DEFAULT, RuleSet.DEFAULT);
        } else if (settings instanceof DoubleSettingModel) {
            Double value = ((DoubleSettingModel) settings).getValue();
            if (value == null) return null;
            settingValue = new DoubleFlag(name, value.doubleValue(), false, SegmentSet.DEFAULT, RuleSet.DEFAULT);
        } else if (settings instanceof ListSettingModel) {
            List<Flags> values = new ArrayList<Flags>();
            for (ListValue item : ((ListSettingModel) settings).getValue()) {
                for (ListEntry value : item.flags.entries) {
                    values.add(new ListItemFlag(value, SegmentSet.DEFAULT, RuleSet.DEFAULT));
                }
            }
            return values;
        } else {
            throw new IllegalArgumentException(STRINGS[0]);
        }
        return Collections.singletonList(settingValue);
    }

    public static Map<String, Flag> collectMatching(MetaMetaDataVersion version, Set<String> features) {
        Map<String, Flag> match = new HashMap<String, Flag>();
        // Metadata that is not an ExperimentSpec yields an empty map.
        if (version.getMetaData() instanceof ExperimentSpec) {
            ExperimentSpec spec = (ExperimentSpec) version.getMetaData();
            for (Variant variant : spec.getVariants()) {
                if (features.contains(variant.getName())) {
                    String featureVariable = variant.getName();
                    SettingsModel defaultSettings = variant.getDefaultSettings();
                    if (defaultSettings != null) {
                        List<Flags> values = toValues(defaultSettings, featureVariable);
                        // A null or empty conversion leaves value null, which fails the instanceof
                        // test, so such a variant adds nothing.
                        Flags value = values == null || values.isEmpty() ? null : values.get(0);
                        if ((value instanceof Flag)) {
                            Flag flag = (Flag) value;
                            match.put(flag.getKey(), flag);
                        }
                    }
                }
            }
        }
        return match;
    }
}
