/*
 * Registers one ViewHookListener on ViewGroup methods that take a single View, each looked up by
 * name through reflection, but only once the SDK controller reports it has started. The
 * constructor stores the property listener and its dispatcher before installing, so both are set
 * when registration happens. Which methods are hooked depends on the platform API level and on
 * PropertyListener.debugMode.
 */
package com.apptimize;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

public class ViewGroupHooks {
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode("")
    };
    final static String logTag = ViewGroupHooks.class.getSimpleName();

    public ViewGroupHooks(PropertyListener propertyListener) {
        this.propertyListener = propertyListener;
        this.dispatcher = propertyListener.getDispatcher();

        installViewHooks();
    }

    PropertyListener propertyListener;
    Dispatcher dispatcher;

    private void installViewHooks() {
        // Returning before the try means neither any hook nor the stop() call in the finally block
        // runs when the controller has not started.
        if (!SdkController.isStarted()) {
            return;
        }

        try {
            // A single listener built with this object and a null second argument is shared by
            // every hook.
            ViewHookListener listener = new ViewHookListener(this, null);
            // Below API 23 the first pair is hooked and the second pair only when debugMode is
            // nonzero; from API 23 on only the second pair is registered.
            if (Build.VERSION.SDK_INT < 23) {
                SdkController.addListenerIfAbsent(ViewGroup.class.getDeclaredMethod(strings[1], View.class), listener);
                SdkController.addListenerIfAbsent(ViewGroup.class.getDeclaredMethod(strings[0], View.class), listener);
                if (PropertyListener.debugMode == 0) {
                    return;
                }
            }
            SdkController.addListenerIfAbsent(ViewGroup.class.getDeclaredMethod(strings[3], View.class), listener);
            SdkController.addListenerIfAbsent(ViewGroup.class.getDeclaredMethod(strings[4], View.class), listener);
            return;
        } catch (NoSuchMethodException e) {
            // A lookup that finds no matching method ends registration at that point and is logged
            // as a warning rather than rethrown.
            ApptimizeLogger.warning(logTag, strings[2], e);
            return; // falls through to stop() in a finally block below
        } finally {
            SdkController.stop();
        }
    }

    // XOR-decodes an obfuscated string literal.
    private static String decode(String encoded) {
        // Each character is XORed with one of five keys picked by its index modulo 5, so index 9
        // uses the default key.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 103;
                    break;
                case 1:
                    key = 127;
                    break;
                case 2:
                    key = 53;
                    break;
                case 3:
                    key = 110;
                    break;
                default:
                    key = 40;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
