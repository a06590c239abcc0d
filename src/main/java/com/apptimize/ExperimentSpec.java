/*
 * Parses an experiment from JSON into a version, key, priority, variant labels, variants and
 * segments, and rejects bad input with ConfigException. toJson writes the same data back. Field
 * names come from a string table by index, and toJson uses different indexes from the constructor.
 * Each loop reads SettingsModel.stopAfterFirst when its method starts and, while that flag is
 * true, keeps only the first element. After a successful parse the constructor flips this shared
 * flag when ApptimizeConfig.mode is nonzero. collectPrimaryActions gathers condition flags from
 * the variants' node settings and from the segment criteria.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExperimentSpec extends MetaData {

    /**
     * Holds nineteen entries that the static block fills once. The constructor and toJson read
     * them by fixed index as JSON names and error messages.
     */
    private static final String[] strings;

    // Decodes the obfuscated string table.
    static {
        String[] decoded = new String[19];
        int index = 0;
        String encoded = "";
        // Step starts at -1, so the first string goes to index 0 through the default case. Each
        // later case stores at the current index and moves on, up to index 18.
        int step = -1;
        nextString:
        while (true) {
            int currentStep = step;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            // a one-character string is decoded before the end check (an empty one, as "<= 1", read chars[0] and crashed)
            boolean decodeNext = length == 1;
            while (true) {
                if (decodeNext) {
                    int key;
                    // This five-key cycle is separate from the logger's and repeats every five
                    // characters.
                    switch (pos % 5) {
                        case 0:
                            key = 41;
                            break;
                        case 1:
                            key = 106;
                            break;
                        case 2:
                            key = 120;
                            break;
                        case 3:
                            key = 70;
                            break;
                        default:
                            key = 125;
                            break;
                    }
                    chars[pos] = (char) (chars[pos] ^ key);
                    pos++;
                    decodeNext = false;
                    continue;
                }
                if (length <= pos) {
                    String value = new String(chars).intern();
                    switch (currentStep) {
                        case 0:
                            decoded[index] = value;
                            index = 2;
                            encoded = "";
                            step = 1;
                            continue nextString;
                        case 1:
                            decoded[index] = value;
                            index = 3;
                            encoded = "";
                            step = 2;
                            continue nextString;
                        case 2:
                            decoded[index] = value;
                            index = 4;
                            encoded = "";
                            step = 3;
                            continue nextString;
                        case 3:
                            decoded[index] = value;
                            index = 5;
                            encoded = "";
                            step = 4;
                            continue nextString;
                        case 4:
                            decoded[index] = value;
                            index = 6;
                            encoded = "";
                            step = 5;
                            continue nextString;
                        case 5:
                            decoded[index] = value;
                            index = 7;
                            encoded = "";
                            step = 6;
                            continue nextString;
                        case 6:
                            decoded[index] = value;
                            index = 8;
                            encoded = "";
                            step = 7;
                            continue nextString;
                        case 7:
                            decoded[index] = value;
                            index = 9;
                            encoded = "";
                            step = 8;
                            continue nextString;
                        case 8:
                            decoded[index] = value;
                            index = 10;
                            encoded = "";
                            step = 9;
                            continue nextString;
                        case 9:
                            decoded[index] = value;
                            index = 11;
                            encoded = "";
                            step = 10;
                            continue nextString;
                        case 10:
                            decoded[index] = value;
                            index = 12;
                            encoded = "";
                            step = 11;
                            continue nextString;
                        case 11:
                            decoded[index] = value;
                            index = 13;
                            encoded = "";
                            step = 12;
                            continue nextString;
                        case 12:
                            decoded[index] = value;
                            index = 14;
                            encoded = "";
                            step = 13;
                            continue nextString;
                        case 13:
                            decoded[index] = value;
                            index = 15;
                            encoded = "";
                            step = 14;
                            continue nextString;
                        case 14:
                            decoded[index] = value;
                            index = 16;
                            encoded = "";
                            step = 15;
                            continue nextString;
                        case 15:
                            decoded[index] = value;
                            index = 17;
                            encoded = "";
                            step = 16;
                            continue nextString;
                        case 16:
                            decoded[index] = value;
                            index = 18;
                            encoded = "";
                            step = 17;
                            continue nextString;
                        // The last case is the only place that publishes the table and leaves the
                        // outer loop.
                        case 17:
                            decoded[index] = value;
                            strings = decoded;
                            break nextString;
                        default:
                            decoded[index] = value;
                            index = 1;
                            encoded = "";
                            step = 0;
                            continue nextString;
                    }
                }
                decodeNext = true;
            }
        }
    }

    /**
     * These fields are set once by the constructor. They cannot change afterwards, although the
     * list contents are filled during parsing.
     */
    private final String key;
    private final int version;
    private final int priority;
    private final List<String> labels = new ArrayList<String>();
    private final List<Variant> variants = new ArrayList<Variant>();
    /**
     * Never null after construction. It is an empty list when the JSON has no segments entry.
     */
    private final List<Segment> segments;

    /**
     * Parses in a fixed order and stops at the first failure. It copies the shared flag into a
     * local, so the whole parse uses one value even though the flag may flip at the end.
     */
    protected ExperimentSpec(JSONObject json, ClientConfig lifecycleController) {
        // when set, the loops below stop after their first element
        boolean stopAfterFirst = SettingsModel.stopAfterFirst;
        try {
            // Only version 3 is accepted. For example, a version of 2 throws ConfigException with
            // the strings[12] message before any other field is read.
            version = json.getInt(strings[4]);
            if (version != 3) {
                throw new ConfigException(strings[12]);
            }
            key = json.getString(strings[11]);
            // The key must be present and non-empty, otherwise ConfigException is thrown with the
            // strings[6] message.
            if (key == null || "".equals(key)) {
                throw new ConfigException(strings[6]);
            }
            priority = json.getInt(strings[3]);

            // Every label read must be non-empty, and at least one must be read. For example, []
            // throws with strings[5], and ["a",""] throws with strings[2] unless stopAfterFirst
            // makes the loop stop after "a".
            JSONArray labelsJSON = json.getJSONArray(strings[9]);
            for (int i = 0; i != labelsJSON.length(); ++i) {
                String label = labelsJSON.getString(i);
                if (label == null || "".equals(label)) {
                    throw new ConfigException(strings[2]);
                }
                this.labels.add(label);
                if (stopAfterFirst) break;
            }
            if (labels.size() == 0) {
                throw new ConfigException(strings[5]);
            }

            // The first variant array is required, and getJSONArray throws JSONException if it is
            // missing. A second array is appended to the same list only when the entry at
            // strings[8] is present.
            parseVariants(this.variants, json, strings[0], lifecycleController);
            if (json.has(strings[8])) parseVariants(this.variants, json, strings[10], lifecycleController);
            segments = new ArrayList<Segment>();
            // When the segments entry is absent, the list stays empty instead of causing an error.
            if (json.has(strings[7])) {
                JSONArray segmentsJSON = json.getJSONArray(strings[1]);
                for (int i = 0; i < segmentsJSON.length(); ++i) {
                    segments.add(Segment.fromJson(segmentsJSON.getJSONObject(i)));
                    if (stopAfterFirst) break;
                }
            }
            // The flip runs only after every step above has succeeded. For example, if the flag
            // was false, this parse reads every element and sets it to true, and the next parse in
            // this mode keeps only first elements and sets it back to false.
            if (ApptimizeConfig.mode != 0) {
                SettingsModel.stopAfterFirst = !stopAfterFirst;
            }
        } catch (Throwable t) {
            // Because of the throw keyword, the compiler sees the constructor end here, which
            // keeps the final fields definitely assigned. The original throwable, including any
            // checked JSONException, propagates unchanged.
            throw sneakyThrow(t);
        }
    }

    /**
     * Appends one Variant per object in the array under the given key. It reads the flag at call
     * time, which matches the constructor's local because the flip comes after both calls. It
     * throws JSONException if the key is missing or an element is not an object.
     */
    private static void parseVariants(List<Variant> target, JSONObject all, String key, ClientConfig lc) throws JSONException {
        boolean stopAfterFirst = SettingsModel.stopAfterFirst;
        JSONArray variants = all.getJSONArray(key);
        for (int i = 0; i != variants.length(); ++i) {
            JSONObject variant = variants.getJSONObject(i);
            target.add(Variant.fromJson(variant, lc));
            if (stopAfterFirst) break;
        }
    }

    public static ExperimentSpec fromJson(JSONObject jo, ClientConfig lc) {
        return new ExperimentSpec(jo, lc);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // While the flag is true, each array written holds at most one element, so a later parse
        // of this output sees only the first label, variant and segment.
        boolean stopAfterFirst = SettingsModel.stopAfterFirst;
        JSONObject experimentJSON = new JSONObject();
        experimentJSON.put(strings[17], version);
        experimentJSON.put(strings[16], key);
        experimentJSON.put(strings[13], priority);
        JSONArray labels = new JSONArray();
        for (String label : this.labels) {
            labels.put(label);
            if (stopAfterFirst) break;
        }
        experimentJSON.put(strings[14], labels);

        JSONArray variants = new JSONArray();
        for (Variant variant : this.variants) {
            variants.put(variant.toJson());
            if (stopAfterFirst) break;
        }
        experimentJSON.put(strings[18], variants);

        JSONArray segments = new JSONArray();
        for (Segment segment : this.segments) {
            segments.put(segment.toJson());
            if (stopAfterFirst) break;
        }
        experimentJSON.put(strings[15], segments);
        return experimentJSON;
    }

    @Override
    public List<Flags> collectPrimaryActions() {
        // The order of the result is: for each variant, the flags of its settings' nodes, then the
        // flags of its default settings' nodes, and finally the flags of each segment. Duplicates
        // are kept.
        boolean stopAfterFirst = SettingsModel.stopAfterFirst;
        List<Flags> dependencies = new ArrayList<Flags>();
        for (Variant variant : getVariants()) {
            for (SettingsModel settings : variant.getSettings()) {
                if (settings instanceof NodeSettings) {
                    for (SettingsNode node : ((NodeSettings) settings).getNodes()) {
                        dependencies.addAll(node.condition.flags);
                        if (stopAfterFirst) break;
                    }
                }
                // This break sits outside the instanceof check. While the flag is true, only the
                // first settings entry of a variant is looked at, even when that entry is not a
                // NodeSettings.
                if (stopAfterFirst) break;
            }
            SettingsModel defaultValue = variant.getDefaultSettings();
            if (defaultValue instanceof NodeSettings) {
                for (SettingsNode node : ((NodeSettings) defaultValue).getNodes()) {
                    dependencies.addAll(node.condition.flags);
                    if (stopAfterFirst) break;
                }
            }
            if (stopAfterFirst) break;
        }

        for (Segment segment : segments) {
            dependencies.addAll(segment.criteria.flags);
            if (stopAfterFirst) break;
        }

        return dependencies;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public List<String> getVariantNames() {
        // Returns a read-only view, so callers cannot add or remove labels.
        return Collections.unmodifiableList(labels);
    }

    public List<Variant> getVariants() {
        return Collections.unmodifiableList(variants);
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so checked throwables need no throws
        // clause. The declared return value is never produced; it only lets callers write throw
        // sneakyThrow(t).
        throw (T) thrown;
    }
}
