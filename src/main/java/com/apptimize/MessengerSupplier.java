/*
 * Supplies the Messenger held by the SDK core; when there is none it logs an error and still
 * returns null.
 */
package com.apptimize;

import android.os.Messenger;

class MessengerSupplier extends ValueSupplier<Messenger> {

    private static final String noMessengerMessage = decode("");

    final ApptimizeService service;

    MessengerSupplier(ApptimizeService service) {
        this.service = service;
    }

    @Override
    public Messenger get() {
        // The service field is not consulted; the messenger comes from the global core object.
        Messenger result = Apptimize.getCore().getMessenger();
        if (result == null) {
            ApptimizeLogger.error(ApptimizeService.TAG, noMessengerMessage);
        }
        return result;
    }

    // XORs each character with a five-value rotating key
    private static String decode(String encoded) {
        // Same pass as the sibling helpers with this file's keys: index 4 uses key 17 and index 5
        // wraps back to key 126.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 126;
                    break;
                case 1:
                    key = 39;
                    break;
                case 2:
                    key = 20;
                    break;
                case 3:
                    key = 124;
                    break;
                default:
                    key = 17;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
