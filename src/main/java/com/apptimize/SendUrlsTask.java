/*
 * Issues a request for each URL in the list through the ConfigStore. Each URL is logged at forced
 * debug level, and ConfigSync is told a request is beginning before the request is made. Each
 * request gets a new ConfigCallback tied to this task.
 */
package com.apptimize;

import java.util.List;

class SendUrlsTask extends InstrumentationCounter {
    final List urls;
    final ConfigStore apiClient;
    final String urlsHash;
    final ConfigSync configSync;
    private final static String urlPrefix = decode("");

    SendUrlsTask(ConfigSync paramConfigSync, List paramList, ConfigStore paramConfigStore, String paramString) {
        this.configSync = paramConfigSync;
        this.urls = paramList;
        this.apiClient = paramConfigStore;
        this.urlsHash = paramString;
    }

    // Each character is XOR-ed with a key that repeats every five characters; the length is checked first, so "" stays ""
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 19;
                    break;
                case 1:
                    key = 54;
                    break;
                case 2:
                    key = 28;
                    break;
                case 3:
                    key = 106;
                    break;
                default:
                    key = 19;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        // With BuildFlags.controlFlag nonzero, the loop stops after the first URL. With it at 0,
        // every URL is requested; for example, three URLs give three beginRequest calls and three
        // requests.
        int i = BuildFlags.controlFlag;
        // The raw List is cast to List<String>, so a non-String element throws ClassCastException
        // when it is reached.
        for (String str : (List<String>) this.urls) {
            ApptimizeLogger.debugForced(ConfigSync.TAG, urlPrefix + str);
            // For each URL, beginRequest comes before request, so ConfigSync sees the start before
            // the callback is created.
            this.configSync.beginRequest();
            this.apiClient.request(str, "", new ConfigCallback(this));
            if (i != 0) {
                break;
            }
        }
    }
}
