/*
 * Attaches hook listeners to PopupWindow and Dialog methods found by reflection, and keeps the
 * ViewBinder list those hooks can reach through the instance passed to each of them. The
 * constructor registers the popup hooks first, then the dialog hooks. Each step runs only while
 * SdkController reports started, records and logs a method lookup failure, and calls
 * SdkController.stop afterwards.
 */
package com.apptimize;

import android.app.Dialog;
import android.view.WindowManager;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * Installs hooks on PopupWindow and Dialog methods and keeps the registered view binders.
 */
public class PopupDialogHooks {
    // Strings are stored XOR-encoded and decoded on class load.
    private static final String[] strings = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    private ClientConfig config;

    static final String TAG = PopupDialogHooks.class.getSimpleName();

    /**
     * Binders added here are reachable from every hook, since each hook is constructed with this
     * instance.
     */
    List<ViewBinder> listeners = new ArrayList<>();

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 102;
                    break;
                case 1:
                    key = 29;
                    break;
                case 2:
                    key = 30;
                    break;
                case 3:
                    key = 114;
                    break;
                default:
                    key = 65;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public PopupDialogHooks(Dispatcher dispatcher, ClientConfig config) {

        this.config = config;
        registerPopupHooks();
        registerDialogHooks();
    }

    public void addListener(ViewBinder listener) {
        listeners.add(listener);
    }

    private void registerPopupHooks() {
        if (SdkController.isStarted()) {
            try {
                // The layout hook targets the PopupWindow method that takes
                // WindowManager.LayoutParams; addListenerIfAbsent is used so the same method is
                // not given a second listener.
                SdkController.addListenerIfAbsent(PopupWindow.class.getDeclaredMethod(strings[1], WindowManager.LayoutParams.class), new PopupWindowLayoutHook(this));
                SdkController.addListenerIfAbsent(PopupWindow.class.getDeclaredMethod(strings[0]), new PopupWindowHook(this));
            } catch (NoSuchMethodException noSuchMethodException) {
                config.getStorage().record(LogLevel.HOOK_FAILURE, noSuchMethodException);
                ApptimizeLogger.error(TAG, strings[2], noSuchMethodException);
            } finally {
                // Runs whether the lookups succeeded or not.
                SdkController.stop();
            }
        }
    }

    private void registerDialogHooks() {
        if (SdkController.isStarted()) {
            try {
                SdkController.addListenerIfAbsent(Dialog.class.getDeclaredMethod(strings[5]), new DialogHook(this));
                SdkController.addListenerIfAbsent(Dialog.class.getDeclaredMethod(strings[3]), new DialogSecondaryHook(this));
            } catch (NoSuchMethodException noSuchMethodException) {
                config.getStorage().record(LogLevel.HOOK_FAILURE, noSuchMethodException);
                ApptimizeLogger.error(TAG, strings[4], noSuchMethodException);
            } finally {
                SdkController.stop();
            }
        }
    }
}
