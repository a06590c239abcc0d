/*
 * Pairs a name with settings and stats models, built directly or read from a JSON object whose
 * name string and two nested objects map onto those three fields.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigBundle {
    public final String name;
    public final SettingsModel settings;
    public final StatsModel stats;
    private static final String[] lookupStrings;

    public ConfigBundle(String name,
                        SettingsModel settings,
                        StatsModel stats) {
        this.name = name;
        this.settings = settings;
        this.stats = stats;
        // Fields are assigned first and then checked, so any null argument makes construction fail
        // with a message-less NullPointerException and no partly filled bundle is returned.
        if (this.name == null || this.settings == null || this.stats == null) {
            throw new NullPointerException();
        }
    }

    public static ConfigBundle fromJson(JSONObject json) throws JSONException {
        // getString and getJSONObject throw JSONException when a key is missing, so a bundle is
        // built only from JSON that has all three entries.
        final String name = json.getString(lookupStrings[2]);
        final StatsModel stats = StatsModel.fromJson(json.getJSONObject(lookupStrings[0]));
        final SettingsModel settings = SettingsModel.fromJson(json.getJSONObject(lookupStrings[1]), null);
        return new ConfigBundle(name, settings, stats);
    }

    // Decodes the XOR-obfuscated lookup strings.
    static {
        String[] encoded = {"", "", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] cc = encoded[n].toCharArray();
            for (int l = 0; l < cc.length; l++) {
                int key;
                switch (l % 5) {
                    case 0: key = 50; break;
                    case 1: key = 21; break;
                    case 2: key = 67; break;
                    case 3: key = 8; break;
                    default: key = 108; break;
                }
                cc[l] = (char) (cc[l] ^ key);
            }
            decoded[n] = new String(cc).intern();
        }
        lookupStrings = decoded;
    }
}
