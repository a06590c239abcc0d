/*
 * Keeps analytics events, a config record and key/value pairs in an SQLite database, one file per
 * environment, with every SQL statement, table or column name and log text taken by index from a
 * static string table. Callers get a session from openSession: while the file is missing or an
 * asynchronous open is pending they get a CreatingDatabaseAccess, otherwise a DatabaseTransaction.
 * The package-level helpers all take an already opened SQLiteDatabase, so sessions supply the
 * handle. getInitializedDatabase runs the schema creation once, before the initialized flag is
 * set, and databaseExists reads both flags.
 */
package com.apptimize;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseHelper extends SQLiteOpenHelper implements DataStore
{

    /**
     * Table built once at class load; the code refers to its entries only by index, so reordering
     * them changes which SQL or message each call uses.
     */
    private static final String[] strings = decodeStrings();

    // Each entry is XOR-decoded with a repeating five-value key.
    private static String[] decodeStrings()
    {
        String[] r = new String[41];
        for (int i = 0; i < r.length; i++)
        {
            r[i] = decode("");
        }
        return r;
    }

    /**
     * Each character is XORed with the key value chosen by its position mod 5, so index 7 uses the
     * third value; interning lets equal results share one instance.
     */
    private static String decode(String str)
    {
        char[] cArr = str.toCharArray();
        for (int i = 0; i < cArr.length; i++)
        {
            char c = cArr[i];
            switch (i % 5)
            {
                case 0:
                    c ^= 65;
                    break;
                case 1:
                    c ^= 32;
                    break;
                case 2:
                    c ^= 92;
                    break;
                case 3:
                    c ^= 109;
                    break;
                default:
                    c ^= 84;
                    break;
            }
            cArr[i] = c;
        }
        return new String(cArr).intern();
    }

    static final String TAG = DatabaseHelper.class.getSimpleName();
    /**
     * Guarded by the synchronized getInstance; one manager per environment for the whole process.
     */
    private static Map<Environment, DatabaseManager> instances = new HashMap<Environment, DatabaseManager>();
    private final String databaseName;
    private final ThreadPoolExecutor executor;
    private Context context;
    /**
     * Set once an open task has been submitted; nothing in this class clears it again.
     */
    private AtomicBoolean openScheduled = new AtomicBoolean(false);
    /**
     * Set only after onCreate has run on the writable database in getInitializedDatabase.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * Passed to SQLiteOpenHelper, so opening a file with a lower stored version triggers
     * onUpgrade.
     */
    final public static int DATABASE_VERSION = 6;

    /**
     * The first call for an environment fixes the context and executor, and later calls with other
     * arguments get the existing manager unchanged.
     */
    public static synchronized DatabaseManager getInstance(Context context, Environment environment, ThreadPoolExecutor executor)
    {
        if (! instances.containsKey(environment))
        {
            instances.put(environment, new SharedDatabaseManager(context, environment, executor));
        }

        return instances.get(environment);
    }

    public DatabaseHelper(Context context, Environment environment, ThreadPoolExecutor executor)
    {
        super(context, resolveDatabaseName(environment), null, DATABASE_VERSION);
        this.databaseName = resolveDatabaseName(environment);
        this.context = context;
        this.executor = executor;
    }

    /**
     * PRIMARY maps to one file name and every other environment shares the second, so non-primary
     * environments use the same database.
     */
    private static String resolveDatabaseName(Environment environment)
    {
        if (environment == Environment.PRIMARY)
        {
            return strings[17];
        }
        return strings[18];
    }

    @Override
    public void rebuild()
    {
        // The warning is logged before any statement runs, so it appears even if a statement then
        // throws.
        SQLiteDatabase db = getWritableDatabase();
        ApptimizeLogger.warning(TAG, strings[23] + databaseName);

        db.execSQL(strings[25]);
        db.execSQL(strings[24]);
        // Reuses the normal creation statements, so the rebuilt schema matches a fresh install.
        onCreate(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(strings[28]);
        db.execSQL(strings[29]);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        db.execSQL(strings[34]);
        db.execSQL(strings[31]);
        db.execSQL(strings[35]);
        db.execSQL(strings[30]);
        db.execSQL(strings[33]);

        // Upgrading from version 4 runs this extra statement, while upgrading from 5 skips it;
        // both paths finish with onCreate.
        if (oldVersion < 5)
        {
            db.execSQL(strings[32]);
        }

        onCreate(db);
    }

    private void insertEvent(SQLiteDatabase database, Event event) throws JSONException
    {
        if (event == null) throw new NullPointerException();
        ContentValues values = new ContentValues();
        values.put(strings[10], Long.valueOf(event.timestamp));
        values.put(strings[12], event.toJson().toString());

        // SQLiteDatabase.insert returns -1 on failure instead of throwing, so a failed insert is
        // only logged and the caller goes on.
        long result = database.insert(strings[13], null, values);

        if (result == -1)
        {
            ApptimizeLogger.errorForced(TAG, strings[11]);
        }
    }

    void insertEvents(SQLiteDatabase database, List<Event> events)
    {
        // When this flag is nonzero at entry, the loop returns after the first event, so at most
        // one event is stored.
        int guard = Apptimize.flowFlag;
        if (events == null)
        {
            ApptimizeLogger.warning(TAG, strings[2]);
        }
        else
        {
            if (events.isEmpty())
            {
                ApptimizeLogger.warning(TAG, strings[3]);
            }
            else
            {
                // A JSONException for one event is logged and the loop moves on, so one bad event
                // does not block the rest.
                for (final Event event : events)
                {
                    try
                    {
                        this.insertEvent(
                            database,
                            event
                        );
                    }
                    catch (final JSONException e)
                    {
                        ApptimizeLogger.error(TAG, strings[1], e);
                    }
                    if (guard != 0)
                    {
                        return;
                    }
                }
            }
        }
    }

    final List<JSONObject> readAllEvents(SQLiteDatabase database)
    {
        // As in insertEvents, a nonzero flag ends the loop after the first row.
        int guard = Apptimize.flowFlag;
        List<JSONObject> events = new ArrayList<JSONObject>();
        Cursor cursor = null;
        try
        {
            String[] args = {};
            cursor = database.rawQuery(strings[39], args);
            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
                try
                {
                    // Each row's first column is parsed as JSON; rows that fail to parse are
                    // logged and left out of the result.
                    final JSONObject object = new JSONObject(cursor.getString(0));
                    events.add(object);
                }
                catch (final JSONException e)
                {
                    ApptimizeLogger.error(TAG, strings[40], e);
                }

                cursor.moveToNext();

                if (guard != 0)
                    break;
            }

        }
        catch (Exception e)
        {
            ApptimizeLogger.error(TAG, strings[38], e);
        }
        finally
        {
            if (cursor != null) cursor.close();
        }
        return events;
    }

    /**
     * Returns 0 both when the query yields no row and when it fails, so callers cannot tell the
     * two apart.
     */
    final int countEvents(SQLiteDatabase database)
    {
        int count = 0;
        Cursor cursor = null;
        try
        {
            final String[] args = {};
            cursor = database.rawQuery(strings[36], args);
            cursor.moveToFirst();
            if (!cursor.isAfterLast())
            {
                count = cursor.getInt(0);
            }
        }
        catch (Exception e)
        {
            ApptimizeLogger.error(TAG, strings[37], e);
        }
        finally
        {
            if (cursor != null) cursor.close();
        }
        return count;
    }

    JSONObject readConfig(SQLiteDatabase database)
    {
        JSONObject result = null;
        Cursor cursor = null;
        try
        {
            final String[] args = {};
            cursor = database.rawQuery(strings[21], args);
            // Only the first row is read; with no rows the method returns null.
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                final String json = cursor.getString(1);
                final JSONObject jsonObject = new JSONObject(json);
                // A mismatch between the id inside the JSON and column 0 is logged but the object
                // is still returned.
                if (Event.getId(jsonObject) != cursor.getLong(0))
                {
                    ApptimizeLogger.errorForced(TAG, strings[20]);
                }
                result = jsonObject;
            }
        }
        catch (JSONException e)
        {
            ApptimizeLogger.error(TAG, strings[22], e);
        }
        catch (Exception e)
        {
            ApptimizeLogger.error(TAG, strings[19], e);
        }
        finally
        {
            if (cursor != null) cursor.close();
        }

        return result;
    }

    void deleteEvents(SQLiteDatabase database, List<JSONObject> events)
    {
        int guard = Apptimize.flowFlag;
        // Builds the id list appended to the delete clause, e.g. ids 7, 9 and 12 become 7, 9 and
        // 12 joined by the strings[4] separator.
        StringBuilder sb = new StringBuilder();

        int offset = 0;
        // An event whose id cannot be read is logged and skipped, and a nonzero flag stops after
        // the first event.
        while (offset !=events.size())
        {
            try
            {
                long id = Event.getId(events.get(offset));

                if (offset != 0)
                    sb.append(strings[4]);

                sb.append(id);
            }
            catch (final JSONException e)
            {
                ApptimizeLogger.error(TAG, strings[7], e);
            }
            offset++;

            if (guard != 0)
                break;
        }

        int totalDeleted = database.delete(strings[9], strings[8] + sb.toString() + "", new String[] {});

        // A shortfall, e.g. 3 events passed but 2 rows deleted, is reported at info level and not
        // treated as an error.
        if (totalDeleted != events.size())
        {
            ApptimizeLogger.info(TAG, strings[6] + events.size() + strings[5] + totalDeleted);
        }
    }

    void insertKeyValue(SQLiteDatabase database, final String key, final String value)
    {
        // Both arguments are checked before any ContentValues are built, so a null never reaches
        // the insert.
        if (key == null) throw new NullPointerException();
        if (value == null) throw new NullPointerException();
        ContentValues values = new ContentValues();

        values.put("", key);
        values.put("", value);

        long result = database.insert(strings[15], null, values);

        if (result == -1)
        {
            ApptimizeLogger.errorForced(TAG, strings[16]);
        }
    }

    void runStatement(SQLiteDatabase database, final String sql)
    {
        if (sql == null) throw new NullPointerException();
        // The given text is bound as the single argument of a fixed statement, not run as SQL
        // itself.
        Object[] args = new Object[] {sql};
        database.execSQL(strings[0], args);
    }

    String readValue(final SQLiteDatabase database, final String key)
    {
        Cursor cursor = null;
        String value = null;
        try
        {
            String[] args = new String[] {key};
            // The key is passed as a bound argument; the first column of the first row is
            // returned, or null if none or on error.
            cursor = database.rawQuery(strings[26], args);
            cursor.moveToFirst();
            if (!cursor.isAfterLast())
            {
                value = cursor.getString(0);
            }
        }
        catch (Exception e)
        {
            ApptimizeLogger.error(TAG, strings[27] + key, e);
        }
        finally
        {
            if (cursor != null) cursor.close();
        }

        return value;
    }

    /**
     * Returns false while an open is scheduled but not finished, even if the file already exists,
     * so sessions keep taking the creating path until initialization completes.
     */
    private synchronized boolean databaseExists() {
        return this.initialized.get() ||
            (! this.openScheduled.get() &&
                    this.context.getDatabasePath(this.databaseName).exists());
    }

    // Schedules opening the database on the executor, at most once.
    private void scheduleOpen()
    {
        if (! this.initialized.get()) {
            // compareAndSet lets only one caller win, so concurrent calls submit a single
            // DatabaseOpenTask.
            if (this.openScheduled.compareAndSet(false, true)) {
                ApptimizeLogger.infoQuiet(TAG, strings[14] + this.databaseName);
                this.executor.submit(new DatabaseOpenTask(this));
            }
        }
    }

    final SQLiteDatabase getInitializedDatabase() {
        final SQLiteDatabase database = this.getWritableDatabase();
        // initialized is set only after onCreate returns, so if onCreate throws, the next call
        // runs it again.
        if (! this.initialized.get()) {
            this.onCreate(database);
            this.initialized.set(true);
        }
        return database;
    }

    @Override
    public synchronized TransactionOps openSession() {

        if (! this.databaseExists())
        {
            scheduleOpen();

            return new CreatingDatabaseAccess(this);
        }
        else
        {
            return new DatabaseTransaction(this);
        }
    }

    @Override
    public WriteOps getEventQueue() {
        // Unlike openSession, this does not check whether the database exists or schedule an open.
        return new WritableDatabaseTransaction(this);
    }
}
