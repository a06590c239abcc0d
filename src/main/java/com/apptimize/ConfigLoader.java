/*
 * Reads one stored JSON string from a DataStore session, parses it, and rebuilds a CachedState
 * from it. loadConfig drives the work: readCachedJson fetches and parses the text, then
 * buildConfig parses the meta-data version, gathers a key set through collectKeys and fills the
 * flag, version and test-id collections through loadMappings. Parse and build failures are logged
 * and turned into a null result instead of being thrown, so callers must treat null as "nothing
 * usable stored". Every lookup key and log message comes from the strings table that the static
 * initializer fills.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Restores the last stored configuration from the local data store.
public class ConfigLoader {
    /**
     * Simple class name, used as the log tag for each message in this class.
     */
    private static final String className;
    /**
     * Lookup keys and log messages, addressed by position and filled once by the static
     * initializer.
     */
    private static final String[] strings;

    /**
     * The session is finished in the finally block even when the query throws, and markSuccessful
     * is reached only if the query returns. Returns null both when nothing is stored and when the
     * text is not valid JSON; only the second case logs a warning.
     */
    static JSONObject readCachedJson(final DataStore dataStore) {
        final TransactionOps access = dataStore.openSession();
        String json;
        try {
            json = access.queryString(ConfigLoader.strings[8]);
            access.markSuccessful();
        }
        finally {
            access.finish();
        }
        if (json == null) {
            return null;
        }
        try {
            return new JSONObject(json);
        }
        catch (JSONException ex) {
            ApptimizeLogger.warning(ConfigLoader.className, ConfigLoader.strings[9]);
            return null;
        }
    }

    /**
     * optJSONObject yields null instead of throwing when the child is absent or not an object, so
     * the result is null for a null input or a missing child. The info message is logged only when
     * a child is found.
     */
    public static JSONObject extractNested(final JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        final JSONObject optJSONObject = jsonObject.optJSONObject(ConfigLoader.strings[3]);
        if (optJSONObject != null) {
            ApptimizeLogger.info(ConfigLoader.className, ConfigLoader.strings[4]);
        }
        return optJSONObject;
    }

    /**
     * Returns null in three cases: nothing stored or unparseable text, buildConfig rejecting
     * non-experiment meta-data, or any exception while building. The broad catch means a single
     * bad bundle or key discards the whole stored state.
     */
    public static CachedState loadConfig(final DataStore dataStore, final ClientConfig lifecycleController) {
        final JSONObject cachedJson = readCachedJson(dataStore);
        if (cachedJson == null) {
            ApptimizeLogger.info(ConfigLoader.className, ConfigLoader.strings[1]);
            return null;
        }
        ApptimizeLogger.info(ConfigLoader.className, ConfigLoader.strings[2]);
        try {
            return buildConfig(cachedJson, lifecycleController);
        }
        catch (Exception ex) {
            ApptimizeLogger.warning(ConfigLoader.className, ConfigLoader.strings[0]);
            return null;
        }
    }

    /**
     * getJSONObject throws when the meta-data key is missing; loadConfig catches that and returns
     * null.
     */
    private static CachedState buildConfig(final JSONObject jsonObject, final ClientConfig lifecycleController) throws JSONException, SdkException {
        final MetaMetaDataVersion metaVersion = MetaMetaDataVersion.fromJson(jsonObject.getJSONObject(ConfigLoader.strings[12]), lifecycleController);
        // Only experiment meta-data yields a state; any other kind gives null and logs nothing
        // here.
        if (!(metaVersion.getMetaData() instanceof ExperimentSpec)) {
            return null;
        }
        final Map<String, Flag> flagIndex = new HashMap<String, Flag>();
        final Map<String, Long> versionIndex = new HashMap<String, Long>();
        final Set<Long> testIds = new HashSet<Long>();
        // The key set is built first because collectMatching reads it.
        final Set<String> keys = collectKeys(jsonObject, metaVersion);
        final ArrayList flags = new ArrayList();
        final Map matching = SettingsParser.collectMatching(metaVersion, keys);
        // Fills the three empty collections in place before they are handed to CachedState.
        loadMappings(jsonObject, flagIndex, versionIndex, testIds);
        return new CachedState(metaVersion, flagIndex, matching, versionIndex, testIds, keys, flags);
    }

    /**
     * A missing bundles object leaves all three collections empty. Each value is parsed as a
     * ConfigBundle, and its settings id goes into testIds, where duplicate ids collapse.
     * SettingsParser.indexEntry then adds the bundle to the flag and version maps.
     */
    private static void loadMappings(final JSONObject jsonObject, final Map<String, Flag> flagIndex, final Map<String, Long> versionIndex, final Set<Long> testIds) throws JSONException {
        final boolean strictFlow = SettingsModel.strictFlow;
        final JSONObject bundles = jsonObject.optJSONObject(ConfigLoader.strings[11]);
        if (bundles == null) {
            return;
        }
        final Iterator keys = bundles.keys();
        while (keys.hasNext()) {
            final String name = (String)keys.next();
            final ConfigBundle bundle = ConfigBundle.fromJson(bundles.getJSONObject(name));
            // A bundle stored under a key other than its own name counts as corrupt, and the
            // JSONException aborts the whole load.
            if (!name.equals(bundle.name)) {
                throw new JSONException(ConfigLoader.strings[10]);
            }
            testIds.add(bundle.settings.getId());
            SettingsParser.indexEntry(bundle, flagIndex, versionIndex);
            if (strictFlow) {
                break;
            }
        }
    }

    /**
     * If the stored object has the marker key, keys are read from a JSON array; otherwise they are
     * the variant names of the experiment meta-data. An empty string in the array raises
     * SdkException, which fails the load through loadConfig. The result is a HashSet, so an array
     * holding "a" twice yields one key.
     */
    private static Set<String> collectKeys(final JSONObject jsonObject, final MetaMetaDataVersion metaMetaDataVersion) throws JSONException, SdkException {
        final boolean strictFlow = SettingsModel.strictFlow;
        final HashSet<String> set = new HashSet<String>();
        if (jsonObject.has(ConfigLoader.strings[6])) {
            final JSONArray jsonArray = jsonObject.getJSONArray(ConfigLoader.strings[5]);
            int i = 0;
            while (i < jsonArray.length()) {
                final String string = jsonArray.getString(i);
                if (string == null || "".equals(string)) {
                    throw new SdkException(ConfigLoader.strings[7]);
                }
                set.add(string);
                ++i;
                if (strictFlow) {
                    break;
                }
            }
        }
        else {
            // For non-experiment meta-data the set stays empty, but buildConfig has already
            // returned null for that case.
            final MetaData metaData = metaMetaDataVersion.getMetaData();
            if (metaData instanceof ExperimentSpec) {
                final Iterator iterator = ((ExperimentSpec)metaData).getVariants().iterator();
                while (iterator.hasNext()) {
                    set.add(((Variant)iterator.next()).getName());
                    if (strictFlow) {
                        break;
                    }
                }
            }
        }
        return set;
    }

    // Decodes the XOR-masked string constants.
    static {
        final String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "" };
        final String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            final char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                final int key;
                // The key cycles through five values by position, so position 7 uses the same key
                // as position 2.
                switch (pos % 5) {
                    case 0:
                        key = 114;
                        break;
                    case 1:
                        key = 100;
                        break;
                    case 2:
                        key = 100;
                        break;
                    case 3:
                        key = 96;
                        break;
                    default:
                        key = 62;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            // Interning makes equal decoded strings share one instance.
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
        className = ConfigLoader.class.getSimpleName();
    }
}
