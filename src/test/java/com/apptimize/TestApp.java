package com.apptimize;

import android.app.Application;

import java.lang.reflect.Field;

/**
 * The host app of the tests: like an app, it sets the library up from its onCreate. Use it with
 * {@code @Config(application = TestApp.class)}; Robolectric creates it anew for each test.
 */
public class TestApp extends Application {
    static final String APP_KEY = "test-app-key";

    @Override
    public void onCreate() {
        super.onCreate();
        restart();
        Apptimize.setup(this, APP_KEY);
    }

    /**
     * Robolectric keeps static fields from one test to the next; this clears the library's per-process ones, as a
     * new process would start.
     */
    static void restart() {
        Apptimize.instance = null;
        Apptimize.callGuard = null;
        setStatic(SettingsStore.class, "instance", null);
        setStatic(DatabaseHelper.class, "instances", new java.util.HashMap<Environment, DatabaseManager>());
    }

    static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
