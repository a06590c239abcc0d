/*
 * Lazily creates one DatabaseHelper and returns that same instance as the DataStore on every call.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.ThreadPoolExecutor;

/** The one DatabaseManager of an Environment: creates its DatabaseHelper on first use and shares it. */
class SharedDatabaseManager implements DatabaseManager {
    private final Context context;
    private final Environment environment;
    private final ThreadPoolExecutor executor;
    private DatabaseHelper helper;

    SharedDatabaseManager(Context context, Environment environment, ThreadPoolExecutor executor) {
        // Uses the application context when there is one, so the helper does not keep the
        // passed-in context. Otherwise it falls back to the given context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.environment = environment;
        this.executor = executor;
    }

    @Override
    public synchronized DataStore getStore() {
        if (helper == null) {
            helper = new DatabaseHelper(context, environment, executor);
        }
        return helper;
    }
}
