/*
 * Opens one SQLite file that is copied from the app's assets on first use, opened directly by
 * path, and shared through a lazily built singleton. The constructor fills the static
 * mSQLiteDatabase handle through getDB, and most query methods read that handle directly, so
 * getInstance has to run before any of them. Read methods build SQL text with QueryFactory and
 * EquationBuilder and return raw Cursors that the caller must close. Sync writes go through
 * createOrUpdate and deleteData, and the favorites methods keep a per-type FavoritesStorage in
 * step with the app_favorites table. Event queries are built from a request map that sets date
 * windows and ordering.
 */
package com.zentetix.miacore.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.zentetix.miacore.components.favorites.FavoritesStorage;
import com.zentetix.miacore.utils.ConfigurationUtils;
import com.zentetix.miacore.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SQLiteOpenHelper callbacks are all empty here, because the tables come from the copied asset
 * file. Most queries use the handle that getDB opens by path rather than the helper's own
 * connection, which only the category lookups reach through getReadableDatabase.
 */
public class SQLiteHelper extends SQLiteOpenHelper implements IDataBase {
    /**
     * Shared by every caller because it is static. The constructor sets it, getDB reopens it when
     * it is null or closed, and insertControllers reassigns it on each row. getmSQLiteDatabase
     * exposes it without an instance, so it reads null until the first getInstance call.
     */
    private static SQLiteDatabase mSQLiteDatabase;
    /**
     * Public and mutable. It holds 1 until the constructor overwrites it with the app version code
     * that getInstance passes in.
     */
    public static int DATABASE_VERSION = 1;
    /**
     * Built once by getInstance, under the class lock.
     */
    private static SQLiteHelper mInstance;
    /**
     * Lets getStepWiseEvents carry the "current_events" range over to a later "hide_current"
     * request, under the key offline_current_data_set_range.
     */
    private final AppPreference mAppPreference;
    /**
     * Always the application context, because getInstance passes getApplicationContext. It is used
     * for the database path, the asset copy and each FavoritesStorage.
     */
    private Context mContext;
    
    
    
    /**
     * Hands the application context to the favorites methods, which build a FavoritesStorage from
     * it on every call.
     */
    public Context getContext() {
        return mContext;
    }



    /**
     * No tables are created here: the schema arrives with the file that getDB copies from assets.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }



    /**
     * The helper's version is the app's version code, so a new code reaches this callback, which
     * changes nothing. The only schema change is the column that getDB adds on each open.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }




    /**
     * Overridden with an empty body so a lower version code does not reach the base class, whose
     * default onDowngrade throws.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }



    /**
     * Delegates unchanged to the superclass; it does not return the static handle that getDB
     * manages.
     */
    @Override
    public SQLiteDatabase getWritableDatabase() {
        return super.getWritableDatabase();
    }



    /**
     * The class-level lock stops two threads from each building a helper. After the first call,
     * the context argument is used only to read getApplicationContext again; the existing instance
     * is returned unchanged.
     */
    public static synchronized SQLiteHelper getInstance(Context context) {
        if (mInstance == null) {

            // Stores the application context rather than the caller's, so the singleton never
            // keeps an Activity alive. The version code becomes the helper's database version.
            mInstance = new SQLiteHelper(context.getApplicationContext(), Utils.getVersionCode(context.getApplicationContext()));
        }
        return mInstance;
    }



    /**
     * Synchronized on the instance so concurrent callers do not each copy the asset or open
     * separate handles. It returns the existing handle when it is still open, and otherwise
     * rebuilds it. The flag passed to openDatabase carries no read-only bit, so the file opens
     * read-write. It carries no create bit either, so the file must already exist when
     * openDatabase runs.
     */
    public synchronized SQLiteDatabase getDB() {
        if (mSQLiteDatabase == null || !mSQLiteDatabase.isOpen()) {
            // Copy the database file from the assets if it is missing
            String path = PathManager.getInstance(mContext).getDBPath() + "/db.sqlite";
            File dbFile = new File(path);
            if (!dbFile.exists()) {

                // Runs before openDatabase, because opening without a create flag throws on a
                // missing file.
                DbManager.getInstance(mContext).copyDBFileFromAssets();
            }
            
            // NO_LOCALIZED_COLLATORS skips the locale collator setup that openDatabase would
            // otherwise do for this handle.
            mSQLiteDatabase = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            
            // Add the tutorial_key column to the controllers table (fails if it already exists)
            try {
                // Runs on every open, not once. From the second open onward the column already
                // exists, and the catch below turns that error into a printed stack trace so the
                // handle is still returned.
                mSQLiteDatabase.execSQL("ALTER TABLE " +QueryFactory. TABLE_NAME_CONTROLLERS + " ADD COLUMN tutorial_key TEXT default null");
            }catch (Exception e){
                e.printStackTrace();
            }

        }
        // Callers get the shared handle, not a private connection, so closing it affects every
        // other user of the class.
        return mSQLiteDatabase;
    }



    /**
     * Private, so instances come only from getInstance. The full file path is passed as the
     * helper's name, and the version code becomes its database version.
     */
    private SQLiteHelper(Context context, int databaseVersion) {
        super(context, PathManager.getInstance(context).getDBPath() + "/db.sqlite", null,
                databaseVersion);
        // Updates the shared static for the whole process, not just this instance.
        DATABASE_VERSION = databaseVersion;
        mContext = context;
        // Must come after mContext is set on the line above, because getDB reads mContext for the
        // path and the asset copy.
        mSQLiteDatabase = getDB();
        mAppPreference = AppPreference.getInstance(mContext);
    }



    /**
     * super.close only closes the helper's own connection, the one behind getReadableDatabase. The
     * static handle opened by openDatabase stays open, so getDB keeps returning it.
     */
    @Override
    public synchronized void close() {
        super.close();
    }



    /**
     * Counts app_favorites rows matching both uniqueid and type, with both values bound as
     * parameters. Any exception, including a missing table, is printed and leaves the count at 0.
     */
    private int getFavoritesCount(String uniqueid, String type) {
        int count = 0;
        try {
            String QUERY_COUNT = "SELECT COUNT(*) FROM app_favorites WHERE uniqueid =? AND type =?";
            Cursor cursor = mSQLiteDatabase.rawQuery(QUERY_COUNT, new String[] { uniqueid, type });
            // COUNT(*) always returns exactly one row, even when nothing matches, so moveToFirst
            // lands on it and getInt(0) reads the total.
            cursor.moveToFirst();
            count = cursor.getInt(0);
            Utils.manageCursor(cursor);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return count;
    }



    /**
     * Tries three density-suffixed keys in app_settings, in the order _xdpi, _hdpi, _ldpi, and
     * moves on only when the previous cursor came back empty. For "logo" it queries "logo_xdpi",
     * and if that has no row it closes that cursor and queries "logo_hdpi". The last cursor is
     * returned even when empty, so the caller must check getCount and close it. A null or empty
     * name returns null with no query.
     */
    public Cursor getImageFromDB(String imageName) {
        if (imageName == null || imageName.length() == 0) {
            return null;
        }

        String sql = "select content from app_settings where key = ?";
        Cursor cur = mSQLiteDatabase.rawQuery(sql, new String[] { imageName + "_xdpi" });
        // Each empty cursor is closed before its variable is replaced, so only the returned cursor
        // stays open.
        if (cur == null || cur.getCount() == 0) {
            if (cur != null) cur.close();
            cur = mSQLiteDatabase.rawQuery(sql, new String[] { imageName + "_hdpi" });
        }
        // Same step for the lowest density. Its result is returned whether or not it found a row.
        if (cur == null || cur.getCount() == 0) {
            if (cur != null) cur.close();
            cur = mSQLiteDatabase.rawQuery(sql, new String[] { imageName + "_ldpi" });
        }
        return cur;
    }



    /**
     * Matches the name against either the key or the value column, so one lookup serves both
     * forms. Null or empty input returns null.
     */
    public Cursor getImageFromSettings(String name) {
        if (name == null || name.length() == 0) {
            return null;
        }

        return mSQLiteDatabase.rawQuery("select content from app_settings where key = ? or value = ?",
                new String[] { name, name });
    }



    /**
     * Static access to the shared handle. It returns null before getInstance has run and may
     * return a closed handle if it was closed elsewhere.
     */
    public static SQLiteDatabase getmSQLiteDatabase() {
        return mSQLiteDatabase;
    }



    /*
     * Gets the uniqueid of the row with the given id in the given table
     */
    public String getUniqueID(String table, long id) {
        // The table name is concatenated into the SQL, so it must name a real table. The id goes
        // through EquationBuilder. uniqueid is read from column 1 because column 0 is the _id
        // alias. When no row matches, getString throws, the exception is printed, and "" is
        // returned.
        Cursor curs = mSQLiteDatabase.rawQuery("SELECT id as _id, uniqueid FROM " + table + " WHERE id"
                + EquationBuilder.SQLEqual(Long.valueOf(id)), null);
        curs.moveToFirst();
        String uniqueid = "";
        try {
            uniqueid = curs.getString(1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Utils.manageCursor(curs);
        return uniqueid;
    }



    /*****
     * Begin generic methods to save data into the local DB (for synchronization purpose)
     *****/
    public boolean isExisted(String table, String uniqueId) {
        // Counts rows by the uniqueid column. A null or blank uniqueId makes rowCounterMethod
        // count the whole table instead, so any non-empty table then answers true.
        int cnt = rowCounterMethod(table, uniqueId, "uniqueid");
        if (cnt > 0) { // Record exist
            return true;
        }
        return false;
    }



    /**
     * Matches only course_uniqueid in app_relatedstaffs, so one staff link for a course makes this
     * true for every staff member of that course. createOrUpdate relies on this coarse check and
     * then narrows by staffid in its update.
     */
    public boolean isAppRelatedStaffExisted(String uniqueId) {
        int cnt = rowCounterMethod("app_relatedstaffs", uniqueId, "course_uniqueid");
        if (cnt > 0) { // Record exist
            return true;
        }
        return false;
    }



    /**
     * Counts app_relatedimages rows by uniqueid, the column createOrUpdate writes image links
     * under.
     */
    public boolean isAppRelatedImageExisted(String table, String uniqueId) {
        int cnt = rowCounterMethod("app_relatedimages", uniqueId, "uniqueid");
        if (cnt > 0) { // Record exist
            return true;
        }
        return false;
    }



    /**
     * Chooses the WHERE column from searchField. "uniqueid" or an empty field selects the uniqueid
     * query, "id" the id query, and "course_uniqueid" the course query. Any other field keeps the
     * first form, which filters on uniqueid and image. A null or blank uniqueid then overrides all
     * of these with an unfiltered count. For example, ("app_news", "", "id") runs SELECT COUNT(*)
     * FROM app_news. Table names are concatenated, so they must be real table names.
     */
    public int rowCounterMethod(String tableName, String uniqueid, String searchField) {
        // query to count if data already exists
        String QUERY_COUNT = "SELECT COUNT(*) FROM " + tableName + " WHERE uniqueid =? AND image =?";
        // The checks run in sequence, and each matching one replaces the query text set before it.
        if (searchField.equals("uniqueid") || TextUtils.isEmpty(searchField)) {
            QUERY_COUNT = "SELECT COUNT(*) FROM " + tableName + " WHERE uniqueid =?";
        }
        if (searchField.equals("id")) {
            QUERY_COUNT = "SELECT COUNT(*) FROM " + tableName + " WHERE id =?";
        }

        if (searchField.equals("course_uniqueid")) {
            QUERY_COUNT = "SELECT COUNT(*) FROM " + tableName + " WHERE course_uniqueid =?";
        }
        Cursor cursor = null;
        // A blank id wins over any searchField, so the count covers the whole table and no
        // arguments are bound.
        if (uniqueid == null || uniqueid.trim().length() == 0) {
            QUERY_COUNT = "SELECT COUNT(*) FROM " + tableName;
            cursor = mSQLiteDatabase.rawQuery(QUERY_COUNT, null);
        } else {
            cursor = mSQLiteDatabase.rawQuery(QUERY_COUNT, new String[] { uniqueid });
        }
        // The count query always yields one row, so reading column 0 after moveToFirst is enough.
        // The cursor is released through Utils.manageCursor.
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        Utils.manageCursor(cursor);
        return count;
    }



    /**
     * Runs caller-supplied SQL as-is. On any SQL error it prints the trace and returns null, so
     * callers must check for null before using the cursor.
     */
    public Cursor executeSimpleQuery(String query) {
        Cursor curs = null;
        try {
            curs = mSQLiteDatabase.rawQuery(query, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return curs;
    }



    /**
     * Writes one sync batch inside a single transaction. For each row it copies only the keys that
     * are real columns of the table. When hasImages is non-empty it replaces the row's related
     * images and upserts by uniqueid. When hasImages is empty it treats the rows as course–staff
     * links keyed by course_uniqueid and staffid. An exception escaping the loop skips
     * setTransactionSuccessful, so the whole batch rolls back. Failures inside the uniqueid upsert
     * are caught per row and do not roll it back.
     */
    @SuppressWarnings("rawtypes")
    public void createOrUpdate(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> dataList,
            CopyOnWriteArrayList<String> images, String table, String hasImages) {
        try {
            // A null or empty list opens no transaction and writes nothing.
            if (dataList != null && dataList.size() > 0) {
                try {
                    // One transaction for the whole list makes the batch all-or-nothing, apart
                    // from the per-row catch inside, and avoids a commit per row.
                    mSQLiteDatabase.beginTransaction();
                    for (ConcurrentHashMap<String, String> data_hashtable : dataList) {

                        String key = "";
                        String value = "";

                        Iterator it = data_hashtable.entrySet().iterator();

                        ContentValues contentValues = new ContentValues();
                        // Holds the incoming keys that the table has no column for. If the table's
                        // columns cannot be read, the map comes back empty and every key is
                        // copied.
                        Map<String, String> irrelevantMap = getNoSuchColumsMap(table, data_hashtable);
                        // With nothing to drop, each entry goes straight into ContentValues, every
                        // value stored as a string.
                        if (irrelevantMap.size() == 0) {
                            while (it.hasNext()) {
                                Map.Entry pairs = (Map.Entry) it.next();

                                key = (String) pairs.getKey();
                                value = (String) pairs.getValue();

                                contentValues.put(key, value);
                            }
                        } else {
                            while (it.hasNext()) {
                                Map.Entry pairs = (Map.Entry) it.next();

                                key = (String) pairs.getKey();
                                value = (String) pairs.getValue();

                                // Drops keys the table lacks so that insert and update never name
                                // an unknown column. For example, a row {uniqueid, title, extra}
                                // against a table with only uniqueid and title writes uniqueid and
                                // title.
                                if (!irrelevantMap.containsKey(key)) {
                                    contentValues.put(key, value);
                                }
                            }
                        }

                        // Any non-empty hasImages, including "no", takes this uniqueid path.
                        // Existing images are always cleared, but new ones are inserted only for
                        // "yes" with a non-empty list. So hasImages "no" leaves the row with no
                        // related images.
                        if (Utils.isNotEmpty(hasImages)) {
                            String uniqueid = data_hashtable.get("uniqueid");

                            // Deleting before inserting makes the image list a full replacement
                            // rather than an append, so repeated syncs do not duplicate images.
                            mSQLiteDatabase.delete("app_relatedimages", "uniqueid =?", new String[] { uniqueid });

                            if (hasImages.equalsIgnoreCase("yes") && images != null && images.size() > 0) {
                                for (String item_image : images) {
                                    ContentValues ins_images = new ContentValues();
                                    ins_images.put("uniqueid", uniqueid);
                                    ins_images.put("image", item_image);
                                    mSQLiteDatabase.insert("app_relatedimages", null, ins_images);
                                }
                            }
                            // This inner catch covers only this row's update or insert. A failure
                            // here is printed and the loop continues, so the transaction can still
                            // be marked successful. Error is caught as well as Exception.
                            try {
                                // Looks the row up by the incoming uniqueid. If it exists, all
                                // surviving columns overwrite the stored ones.
                                if (isExisted(table, data_hashtable.get("uniqueid"))) // Record exist
                                {
                                    mSQLiteDatabase.update(table, contentValues, "uniqueid =?",
                                            new String[] { data_hashtable.get("uniqueid") });
                                } else // Record not exist
                                {
                                    // Skips the insert when filtering left no columns, since an
                                    // insert with empty ContentValues has nothing to write.
                                    if (contentValues.size() > 0) {
                                        mSQLiteDatabase.insert(table, null, contentValues);
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            } catch (Error er) {
                                er.printStackTrace();
                            }

                        } else {
                            // The existence check matches only the course. The update then narrows
                            // to course plus staffid, and a zero update count means this staff
                            // member is new for a known course. For example, course C already
                            // linked to staff 1 and an incoming row (C, staff 2): the update hits
                            // nothing, so the row is inserted.
                            if (isAppRelatedStaffExisted(data_hashtable.get("course_uniqueid"))) // Record exist
                            {
                                if (mSQLiteDatabase.update(table, contentValues, "course_uniqueid =? AND staffid =?",
                                        new String[] { data_hashtable.get("course_uniqueid"),
                                                data_hashtable.get("staffid") }) == 0) {
                                    // A zero update count here means the course has links but none
                                    // for this staffid.
                                    mSQLiteDatabase.insert(table, null, contentValues);
                                }
                            } else // Record not exist
                            {
                                // No link exists for the course yet, so the row is inserted
                                // directly.
                                mSQLiteDatabase.insert(table, null, contentValues);
                            }
                        }
                    }
                    // Reached only when no exception left the loop. Otherwise the finally block
                    // ends the transaction unmarked and every row of the batch is rolled back.
                    mSQLiteDatabase.setTransactionSuccessful();
                } catch (SQLiteException ex) {

                    ex.printStackTrace();
                } catch (Exception ex) {

                    ex.printStackTrace();
                } finally {
                    // Commits if setTransactionSuccessful ran, and rolls back otherwise. It runs
                    // on every path so the handle is never left inside an open transaction.
                    mSQLiteDatabase.endTransaction();
                }
            }
        } catch (Exception ex) {

            // Catches failures from the outer calls, such as beginTransaction, so the method never
            // throws to the sync caller.
            ex.printStackTrace();
        }
    }



    /**
     * Deletes each id separately, outside any transaction, so one failing delete is printed and
     * the rest still run. The list must not be null, because iterating it is outside the try.
     */
    public void deleteData(CopyOnWriteArrayList<String> uniqueids, String table) {
        for (String uniqueid : uniqueids) {
            try {
                mSQLiteDatabase.delete(table, "uniqueid =?", new String[] { uniqueid });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }



    /**
     * Returns the incoming keys that are not columns of the table, using a map as a set (each key
     * maps to itself). It returns an empty map when the table name is empty, the map is null or
     * empty, or the columns cannot be read. In every one of those cases createOrUpdate copies all
     * keys.
     */
    private Map<String, String> getNoSuchColumsMap(String tableName, Map<String, String> foreignMap) {
        Map<String, String> irrelevantMap = new HashMap<String, String>();

        if (Utils.isNotEmpty(tableName) && foreignMap != null) {

            Map<String, String> internalColumnsSet = getTableColumnSet(tableName);
            if (internalColumnsSet != null && internalColumnsSet.size() > 0 && foreignMap != null
                    && foreignMap.size() > 0) {
                // Raw Iterator and Map.Entry types, so each key needs a String cast.
                Iterator it = foreignMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pairs = (Map.Entry) it.next();

                    String key = (String) pairs.getKey();
                    if (!internalColumnsSet.containsKey(key)) {
                        irrelevantMap.put(key, key);
                    }

                }
            }
        }
        return irrelevantMap;
    }



    /**
     * Opens a SELECT * over the table only to read its column names from the cursor, then closes
     * it. It returns null for an empty name or when the query throws, for example on a missing
     * table.
     */
    private Map<String, String> getTableColumnSet(String tableName) {
        if (Utils.isNotEmpty(tableName)) {
            try {
                Cursor cursor = mSQLiteDatabase.query(tableName, null, null, null, null, null, null);
                if (cursor != null) {
                    // getColumnNames comes from the query's result shape, not from row data, so it
                    // works on an empty table too.
                    String[] tableColumns = cursor.getColumnNames();
                    Map<String, String> resultMap = new HashMap<String, String>();
                    for (String column : tableColumns) {
                        resultMap.put(column, column);

                    }
                    cursor.close();
                    return resultMap;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /*****
     * End generic methods
     *****/

    /*****
     * Start: get data from tables about specific item_uniqueid
     */
    public Cursor getDetailByUniqueId(String tableName, String item_uniqueid) {
        // Passes the id as the third QueryFactory.getSelectQuery argument, the slot other methods
        // leave null or empty. QueryFactory alone decides how it filters.
        String query = QueryFactory.getSelectQuery(null, tableName, item_uniqueid, null, null, null);

        return mSQLiteDatabase.rawQuery(query, null);
    }



    /*****
     * Start: get News details
     */
    public Cursor getFilteredNews(String category) {
        // A null or empty category lists all news. Either way the rows are ordered by date, newest
        // first.
        String query = "";
        if (category != null && category.length() != 0) {
            query = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_NEWS, "category "
                    + EquationBuilder.SQLEqual(category), "date", "desc", null, null);
        } else {
            query = QueryFactory.getSelectQuery(null, QueryFactory.TABLE_NAME_NEWS, "", "date", "desc", null);
        }

        return mSQLiteDatabase.rawQuery(query, null);
    }



    /**
     * Same pattern as the category filter, but on location_id. An empty id returns all news by
     * date descending.
     */
    public Cursor getLocationHomeNews(String locationId) {
        String query = "";
        if (locationId != null && locationId.length() != 0) {
            query = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_NEWS, "location_id "
                    + EquationBuilder.SQLEqual(locationId), "date", "desc", null, null);
        } else {
            query = QueryFactory.getSelectQuery(null, QueryFactory.TABLE_NAME_NEWS, null, "date", "desc", null);
        }

        return mSQLiteDatabase.rawQuery(query, null);
    }



    /**
     * Every news row with no ordering argument, so the row order is whatever QueryFactory and
     * SQLite produce.
     */
    public Cursor getNews() {
        String query = QueryFactory.getSelectQuery(null, QueryFactory.TABLE_NAME_NEWS, null, null, null, null);

        return mSQLiteDatabase.rawQuery(query, null);
    }



    /**
     * Selects only the category column, with "category" also given as QueryFactory's last
     * argument, for building category lists.
     */
    public Cursor getNewsCategory() {
        ArrayList<String> fields = new ArrayList<String>();
        fields.add("category");
        String query = QueryFactory.getSelectQuery(fields, QueryFactory.TABLE_NAME_NEWS, null, null, null, "category");

        return mSQLiteDatabase.rawQuery(query, null);
    }



    /**
     * Reads category_id from the ecommerce products table, passing "category_id" as the last
     * QueryFactory argument.
     */
    public Cursor getProductsExtCategory() {

        ArrayList<String> fields = new ArrayList<String>();
        fields.add("category_id");
        String query = QueryFactory.getSelectQuery(fields, QueryFactory.TABLE_NAME_PRODUCTS_ECOMMERCE, null, null,
                null, "category_id");

        return mSQLiteDatabase.rawQuery(query, null);
    }



    /**
     * Unlike getFilteredNews it has no empty-category fallback, so an empty category filters on
     * that value as given.
     */
    public Cursor getNewsByCategory(String category) {
        String query = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_NEWS, "category "
                + EquationBuilder.SQLEqual(category), "date", "desc", null, null);

        return mSQLiteDatabase.rawQuery(query, null);
    }



    /**
     * Filters the ecommerce products table on the category column, newest date first.
     */
    public Cursor getProductsExtByCategory(String category) {
        String query = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_PRODUCTS_ECOMMERCE, "category "
                + EquationBuilder.SQLEqual(category), "date", "desc", null, null);

        return mSQLiteDatabase.rawQuery(query, null);
    }

    /*****
     * End: get News details
     */

    /*****
     * Start: get EVENTS details
     */
    public Cursor getFilteredEventsCount(String category) {
        // Returns a cursor over a count query rather than an int. The caller reads the number from
        // its first row and closes the cursor. An empty category counts every event.
        String query = "";
        if (category != null && category.length() != 0) {
            query = QueryFactory.getCountQuery(QueryFactory.TABLE_NAME_EVENTS, "category "
                    + EquationBuilder.SQLEqual(category));
        } else {
            query = QueryFactory.getCountQuery(QueryFactory.TABLE_NAME_EVENTS, null);
        }
        return mSQLiteDatabase.rawQuery(query, null);
    }



    /**
     * Lists category_id values for events, limited to one location when an id is given.
     * "category_id" goes in QueryFactory's grouping position in both branches.
     */
    public Cursor getEventsCategory(String locationId) {
        ArrayList<String> fields = new ArrayList<String>();
        fields.add("category_id");
        String query = "";
        if (locationId != null && locationId.length() != 0) {
            query = QueryFactory.getSelectQueryWhere(fields, QueryFactory.TABLE_NAME_EVENTS, "location_id "
                    + EquationBuilder.SQLEqual(locationId), null, null, "category_id", null);
        } else {
            query = QueryFactory.getSelectQuery(fields, QueryFactory.TABLE_NAME_EVENTS, null, null, null, "category_id");
        }
        return mSQLiteDatabase.rawQuery(query, null);
    }



    /**
     * Same filter-or-all pattern as news, on the events table, newest date first.
     */
    public Cursor getFilteredEvents(String category) {
        String query = "";
        if (category != null && category.length() != 0) {
            query = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_EVENTS, "category "
                    + EquationBuilder.SQLEqual(category), "date", "desc", null, null);
        } else {
            query = QueryFactory.getSelectQuery(null, QueryFactory.TABLE_NAME_EVENTS, null, "date", "desc", null);

        }
        return mSQLiteDatabase.rawQuery(query, null);
    }



    /**
     * All events with no ordering argument.
     */
    public Cursor getEvents() {
        String query = QueryFactory.getSelectQuery(null, QueryFactory.TABLE_NAME_EVENTS, null, null, null, null);
        return mSQLiteDatabase.rawQuery(query, null);
    }



    /**
     * The location filter is always applied, even when locationId is null or empty. Only the
     * category part is optional.
     */
    public Cursor getFilteredEvents(String category, String locationId) {
        String query = "";
        if (category != null && category.length() != 0) {
            query = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_EVENTS, "location_id "
                    + EquationBuilder.SQLEqual(locationId) + " and category " + EquationBuilder.SQLEqual(category),
                    "date", "desc", null, null);

        } else {
            query = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_EVENTS, "location_id "
                    + EquationBuilder.SQLEqual(locationId), "date", "desc", null, null);

        }

        return mSQLiteDatabase.rawQuery(query, null);
    }



    /**
     * An empty location id falls back to all events, newest date first.
     */
    public Cursor getLocationHomeEvents(String locationId) {
        String query = "";
        if (locationId != null && locationId.length() != 0) {
            query = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_EVENTS, "location_id "
                    + EquationBuilder.SQLEqual(locationId), "date", "desc", null, null);
        } else {
            query = QueryFactory.getSelectQuery(null, QueryFactory.TABLE_NAME_EVENTS, null, "date", "desc", null);
        }

        return mSQLiteDatabase.rawQuery(query, null);
    }



    /**
     * Builds one events query from a request map and returns its cursor. request_type picks the
     * window; date_range, date_range_type and date_range_verb size it; order_dir sets the
     * direction; hide_today and hide_current move the reference date; categoryId optionally
     * narrows it. It returns null for an empty map, a missing request_type, an unknown
     * request_type, an unhandled date_range_type in the future branch, or any exception.
     */
    public Cursor getStepWiseEvents(Map<String, String> parameterStepWiseGet, String categoryId) {

        // True means no category filter. It is recomputed from categoryId below before any query
        // uses it.
        boolean isAllCategoryEvents = true;

        try {
            if (parameterStepWiseGet != null && parameterStepWiseGet.size() > 0) {
                if (parameterStepWiseGet.containsKey("request_type")) {

                    /************* CATEGORY LET US EXTRACT **********/

                    if (Utils.isEmpty(categoryId)) {
                        isAllCategoryEvents = true;
                    } else {
                        isAllCategoryEvents = false;
                        // Uppercased, so the SQL compares the category in upper case: "music"
                        // becomes "MUSIC".
                        categoryId = categoryId.toUpperCase();
                    }

                    /************NOW let us have idea about dates ***********************/
                    String todayDate = TimeDateUtils.getDateToday();
                    String dateRangeValue;
                    if (TextUtils.isEmpty(parameterStepWiseGet.get("date_range"))) {
                        // No date_range means a zero-length window. It also leaves
                        // daysTofullOrPartial at 0 below.
                        dateRangeValue = "0";
                    } else {
                        dateRangeValue = parameterStepWiseGet.get("date_range");
                    }

                    String orderValue;
                    if (TextUtils.isEmpty(parameterStepWiseGet.get("order_dir"))) {
                        // Defaults to ascending. The leading space lets the value be appended
                        // straight after an ORDER BY column.
                        orderValue = " ASC";
                    } else {
                        // Only ASC or DESC, in any case and after trimming, is accepted. Anything
                        // else falls back to " ASC", so free text never reaches the ORDER BY
                        // clause. For example, " desc " becomes " desc".
                        String orderDir = parameterStepWiseGet.get("order_dir").trim();
                        if (orderDir.equalsIgnoreCase("ASC") || orderDir.equalsIgnoreCase("DESC")) {
                            orderValue = " " + orderDir;
                        } else {
                            orderValue = " ASC";
                        }
                    }

                    String dateRangeType;
                    if (TextUtils.isEmpty(parameterStepWiseGet.get("date_range_type"))) {
                        // A missing range type means days. This also decides which future_events
                        // branch runs.
                        dateRangeType = "days";
                    } else {
                        dateRangeType = parameterStepWiseGet.get("date_range_type");
                    }

                    String dateRangeVerb;
                    if (TextUtils.isEmpty(parameterStepWiseGet.get("date_range_verb"))) {
                        // A missing verb means add, so the window extends forward from
                        // currentDate.
                        dateRangeVerb = "add";
                    } else {
                        dateRangeVerb = parameterStepWiseGet.get("date_range_verb");
                    }

                    // Starts at today's date. hide_today may shift it, and it is the base for
                    // upComingDate and the future queries.
                    String currentDate = todayDate;
                    String upComingDate = "";
                    String hideCurrentDate = "";
                    boolean isHideToday = false;

                    // When hide_today is present but empty it counts as "1", so the key's presence
                    // alone turns hiding on. When the key is absent nothing is hidden.
                    String hideTodayStr = "1";
                    if (parameterStepWiseGet.containsKey("hide_today")) {

                        if (TextUtils.isEmpty(parameterStepWiseGet.get("hide_today"))) {
                            hideTodayStr = "1";
                        } else {
                            hideTodayStr = parameterStepWiseGet.get("hide_today");
                        }

                        if (hideTodayStr.equals("1")) {
                            // Shifts the reference date by a window of 1 through TimeDateUtils.
                            // isHideToday then makes the hours-based future query also include
                            // later hours of today.
                            currentDate = TimeDateUtils.hideSpecificTimeWindow(todayDate, 1);
                            isHideToday = true;
                        }
                    }

                    int daysTofullOrPartial = 0;
                    if (Utils.isNotEmpty(dateRangeValue) && !dateRangeValue.equals("0")) {
                        // A non-numeric date_range throws NumberFormatException here. It is caught
                        // at the end and the method returns null.
                        daysTofullOrPartial = Integer.valueOf(dateRangeValue);
                    }

                    // Same presence rule as hide_today. The window comes from the range saved by
                    // an earlier current_events call, and isHideToday is cleared so the future
                    // query compares against hideCurrentDate instead.
                    if (parameterStepWiseGet.containsKey("hide_current")) {
                        String hideCurrent;
                        if (TextUtils.isEmpty(parameterStepWiseGet.get("hide_current"))) {
                            hideCurrent = "1";
                        } else {
                            hideCurrent = parameterStepWiseGet.get("hide_current");
                        }
                        if (hideCurrent.equals("1")) {
                            // Reads the value that the current_events branch stores, so this
                            // depends on that request having run before.
                            hideCurrentDate = TimeDateUtils.hideSpecificTimeWindow(currentDate, mAppPreference.getInt("offline_current_data_set_range"));
                            isHideToday = false;
                        }
                    }

                    /***********HOW MANY DAYS WE NEEDS EVENTS **********************/
                    upComingDate = TimeDateUtils.getTimeRange(currentDate, dateRangeValue, dateRangeType, dateRangeVerb);

                    /**
                     * DATES ARE SET
                     * Now take request type
                     */
                    if (Utils.isNotEmpty(currentDate)) {

                        /************************************* TODAY EVENTS START ********************************/

                        if (parameterStepWiseGet.get("request_type").equalsIgnoreCase("today_events")) // TODAY
                        {
                            // Uses todayDate, not currentDate, so the hide flags do not change
                            // today's results. Rows are ordered by hour only.
                            if (!isAllCategoryEvents) // if categoryId id is provided
                            {
                                return mSQLiteDatabase
                                        .rawQuery("SELECT id as _id, * FROM app_events WHERE date" + EquationBuilder.SQLEqual(todayDate)
                                                + " AND category" + EquationBuilder.SQLEqual(categoryId) + " ORDER BY hour"
                                                + orderValue, null);
                            } else {
                                return mSQLiteDatabase
                                        .rawQuery("SELECT id as _id, * FROM app_events WHERE date" + EquationBuilder.SQLEqual(todayDate)
                                                + " ORDER BY hour" + orderValue, null);
                            }
                        }
                        /************************************* TODAY EVENTS END ********************************/

                        /************************************* ONGOING/CURRENT EVENTS START ********************************/
                        else if (parameterStepWiseGet.get("request_type").equalsIgnoreCase("current_events")) // CURRENT
                        {
                            // Saves the parsed range for a later hide_current request. The window
                            // below uses upComingDate, which getTimeRange derives from currentDate
                            // and the range settings. An event qualifies if it starts between
                            // today and upComingDate, or if its date_stop falls in that span while
                            // it starts on or after today.
                            mAppPreference.putInt("offline_current_data_set_range", daysTofullOrPartial);
                            if (!isAllCategoryEvents) {
                                //Partial Events
                                String lastfullquery = "SELECT id as _id, * FROM app_events WHERE ((date" + EquationBuilder.SQLGreaterEqual(todayDate) +
                                        " AND date" + EquationBuilder.SQLLessEqual(upComingDate) + ")" + " OR (date_stop" + EquationBuilder.SQLGreaterEqual(todayDate) +
                                        " AND date_stop" + EquationBuilder.SQLLessEqual(upComingDate) + " AND date" + EquationBuilder.SQLGreaterEqual(todayDate) + "))" +
                                        " AND category" + EquationBuilder.SQLEqual(categoryId) + " ORDER BY date, hour" + orderValue;

                                // Same window as the all-category query, with the category test
                                // joined by AND outside the parenthesized date conditions.
                                return mSQLiteDatabase
                                        .rawQuery(
                                                lastfullquery
                                                , null);
                            } else {
                                return mSQLiteDatabase
                                        .rawQuery("SELECT id as _id, * FROM app_events WHERE ((date" + EquationBuilder.SQLGreaterEqual(todayDate) + " AND date"
                                                + EquationBuilder.SQLLessEqual(upComingDate) + ") OR (date_stop" + EquationBuilder.SQLGreaterEqual(todayDate) + " AND date_stop"
                                                + EquationBuilder.SQLLessEqual(upComingDate) + " AND date" + EquationBuilder.SQLGreaterEqual(todayDate) + ")) ORDER BY date, hour"
                                                + orderValue, null);
                            }
                        }
                        /************************************* ONGOING/CURRENT EVENTS END ********************************/

                        /************************************* FUTURE EVENTS START ********************************/
                        else if (parameterStepWiseGet.get("request_type").equalsIgnoreCase("future_events")) {
                            // With date_range_type "days", events strictly after currentDate. With
                            // "hours", the hide flags pick the comparison. Any other type reaches
                            // no return and ends with null.
                            if (!isAllCategoryEvents) {
                                if (dateRangeType.equalsIgnoreCase("days")) {
                                    return mSQLiteDatabase
                                            .rawQuery("SELECT id as _id, * FROM app_events WHERE date" + EquationBuilder.SQLGreater(currentDate)
                                                    + " AND category" + EquationBuilder.SQLEqual(categoryId) + " ORDER BY date, hour" + orderValue, null);
                                } else if (dateRangeType.equalsIgnoreCase("hours")) {
                                    if (isHideToday) {
                                        // The parentheses keep the category test applied to both
                                        // alternatives: a later date, or today's date with an hour
                                        // after currentDate.
                                        return mSQLiteDatabase
                                                .rawQuery("SELECT id as _id, * FROM app_events WHERE (date" + EquationBuilder.SQLGreater(currentDate)
                                                        + " OR date" + EquationBuilder.SQLEqual(todayDate) + " AND hour" + EquationBuilder.SQLGreater(currentDate)
                                                        + ") AND category" + EquationBuilder.SQLEqual(categoryId) + " ORDER BY date, hour" + orderValue, null);
                                    } else {
                                        // Reached when isHideToday is false, either because
                                        // hide_today was absent or because hide_current cleared
                                        // it. The comparison uses hideCurrentDate, which stays ""
                                        // when hide_current did not set it.
                                        return mSQLiteDatabase
                                                .rawQuery("SELECT id as _id, * FROM app_events WHERE date" + EquationBuilder.SQLGreater(hideCurrentDate)
                                                        + " AND category" + EquationBuilder.SQLEqual(categoryId) + " ORDER BY date, hour" + orderValue, null);
                                    }
                                }
                            } else {
                                // Same choices as the category branch, without the category
                                // condition.
                                if (dateRangeType.equalsIgnoreCase("days")) {
                                    return mSQLiteDatabase
                                            .rawQuery("SELECT id as _id, * FROM app_events WHERE date" + EquationBuilder.SQLGreater(currentDate)
                                                    + " ORDER BY date, hour" + orderValue, null);
                                } else if (dateRangeType.equalsIgnoreCase("hours")) {
                                    if (isHideToday) {
                                        // SQL AND binds tighter than OR, so without parentheses
                                        // this still reads as: date after currentDate, OR (date is
                                        // today AND hour after currentDate).
                                        return mSQLiteDatabase
                                                .rawQuery("SELECT id as _id, * FROM app_events WHERE date" + EquationBuilder.SQLGreater(currentDate)
                                                        + " OR date" + EquationBuilder.SQLEqual(todayDate) + " AND hour" + EquationBuilder.SQLGreater(currentDate)
                                                        + " ORDER BY date, hour" + orderValue, null);
                                    } else {
                                        return mSQLiteDatabase
                                                .rawQuery("SELECT id as _id, * FROM app_events WHERE date" + EquationBuilder.SQLGreater(hideCurrentDate)
                                                        + " ORDER BY date, hour" + orderValue, null);
                                    }
                                }
                            }
                        }
                        /************************************* FUTURE EVENTS END ********************************/

                        /************************************* PAST EVENTS START ********************************/
                        else if (parameterStepWiseGet.get("request_type").equalsIgnoreCase("past_events")) // Past
                        {
                            // Past means ended before today, or started before today with an empty
                            // date_stop, so single-day events without a stop date are included.
                            // The outer parentheses keep the category test applied to both cases.
                            if (!isAllCategoryEvents) {
                                return mSQLiteDatabase
                                        .rawQuery("SELECT id as _id, * FROM app_events" + " WHERE ((date" + EquationBuilder.SQLLess(todayDate)
                                                + " AND date_stop" + EquationBuilder.SQLLess(todayDate)
                                                + ") OR (date" + EquationBuilder.SQLLess(todayDate) + " AND date_stop" + EquationBuilder.SQLEqual("")
                                                + ")) AND category"+ EquationBuilder.SQLEqual(categoryId)
                                                + " ORDER BY date, hour" + orderValue, null);
                            } else {
                                // No parentheses needed: AND binds before OR, so the two past
                                // conditions group as in the category branch.
                                return mSQLiteDatabase
                                        .rawQuery("SELECT id as _id, * FROM app_events" + " WHERE date" + EquationBuilder.SQLLess(todayDate) + " AND date_stop"
                                                + EquationBuilder.SQLLess(todayDate) + " OR date" + EquationBuilder.SQLLess(todayDate) + " AND date_stop"
                                                + EquationBuilder.SQLEqual("") + " ORDER BY date, hour" + orderValue, null);
                            }
                        }
                        /************************************* PAST EVENTS END ********************************/

                        /*********************************** OCCURRENT EVENTS START ********************************/
                        else if (parameterStepWiseGet.get("request_type").equalsIgnoreCase("occurrent_events")) // OCCURRENT
                        {
                            // Events running today: started on or before today and stopping on or
                            // after today. Sorted by date_stop, so the ones ending soonest come
                            // first.
                            if (!isAllCategoryEvents) {
                                return mSQLiteDatabase
                                        .rawQuery("SELECT id as _id, * FROM app_events" + " WHERE date" + EquationBuilder.SQLLessEqual(todayDate)
                                                + " AND date_stop" + EquationBuilder.SQLGreaterEqual(todayDate) + " AND category" + EquationBuilder.SQLEqual(categoryId)
                                                + " ORDER BY date_stop, hour" + orderValue, null);
                            } else {
                                // Same running-today window for every category.
                                return mSQLiteDatabase
                                        .rawQuery("SELECT id as _id, * FROM app_events" + " WHERE date" + EquationBuilder.SQLLessEqual(todayDate) + " AND date_stop"
                                                + EquationBuilder.SQLGreaterEqual(todayDate) + " ORDER BY date_stop, hour" + orderValue, null);
                            }
                        }
                        /*********************************** OCCURRENT EVENTS END ********************************/
                    }
                }
            }
        } catch (NumberFormatException nfe) {
            // Caught for a non-numeric date_range. The method then falls through to the null
            // return.
            nfe.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Null means either no query matched the request or building it failed, so callers must
        // check for null before using the cursor.
        return null;
    }



    /*****
     * End: get EVENTS details
     */

    /*****
     * Start: get LOCATIONS details
     */
    public Cursor getLocationsFilteredByCategoryId(String categoryId) {

        // No empty check: a null or empty categoryId is passed to EquationBuilder as is.
        String query = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_LOCATIONS, "category_id"
                + EquationBuilder.SQLEqual(categoryId), null, null, null, null);

        return mSQLiteDatabase.rawQuery(query, null);
    }



    /**
     * Filters by category name when one is given and otherwise returns every location, unordered.
     */
    public Cursor getLocationsFilteredByCategoryName(String category) {
        String query = "";
        if (category != null && category.length() != 0) {
            query = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_LOCATIONS, "category"
                    + EquationBuilder.SQLEqual(category), null, null, null, null);
        } else {
            query = QueryFactory.getSelectQuery(null, QueryFactory.TABLE_NAME_LOCATIONS, null, null, null, null);
        }

        return mSQLiteDatabase.rawQuery(query, null);

    }



    /*****
     * Start: get SERVICES details
     */
    public Cursor getServicesFilteredByCategoryId(String categoryId) {

        // Same exact-match filter as for locations, on the services table.
        String query = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_SERVICES, "category_id"
                + EquationBuilder.SQLEqual(categoryId), null, null, null, null);

        return mSQLiteDatabase.rawQuery(query, null);
    }



    /**
     * An empty category returns all services, unordered.
     */
    public Cursor getServicesFilteredByCategoryName(String category) {
        String query = "";
        if (category != null && category.length() != 0) {
            query = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_SERVICES, "category"
                    + EquationBuilder.SQLEqual(category), null, null, null, null);
        } else {
            query = QueryFactory.getSelectQuery(null, QueryFactory.TABLE_NAME_SERVICES, null, null, null, null);
        }

        return mSQLiteDatabase.rawQuery(query, null);
    }



    /**
     * The name-ascending order arguments carry surrounding spaces, which QueryFactory receives as
     * written.
     */
    public Cursor getLocations() {
        String query = QueryFactory.getSelectQuery(null, QueryFactory.TABLE_NAME_LOCATIONS, null, " name ", " asc ",
                null);
        return mSQLiteDatabase.rawQuery(query, null);
    }



    /**
     * "_id < lastupdate + 1" keeps ids up to and including lastupdate: lastupdate 40 gives "_id <
     * 41". Only id, lat and lng are returned, sorted by name, for plotting on a map.
     */
    public Cursor getUpdatedLocationsByCategory(String categoryId, int lastupdate) {

        ArrayList<String> fields = new ArrayList<String>();
        fields.add("id as _id");
        fields.add("lat");
        fields.add("lng");

        String whereClause = "_id < " + String.valueOf(lastupdate + 1) + " and category "
                + EquationBuilder.SQLEqual(categoryId);
        String query = QueryFactory.getSelectQueryWhere(fields, QueryFactory.TABLE_NAME_LOCATIONS, whereClause,
                "name", "asc", null, null);
        return mSQLiteDatabase.rawQuery(query, null);
    }



    /**
     * Four cases. With lastupdate > 0 the id bound is applied, plus the category if one is given.
     * With lastupdate 0 or below there is no id bound, only an optional category filter. When
     * neither applies, whereClause stays null and the whole table is returned. The table name is
     * supplied by the caller.
     */
    public Cursor getLocationsByCategory(String tableName, String categoryId, int lastupdate) {
        String whereClause = null;
        if (lastupdate > 0) {
            if (categoryId != null && categoryId.length() != 0) {
                whereClause = "_id < " + String.valueOf(lastupdate + 1) + " and category "
                        + EquationBuilder.SQLEqual(categoryId);
            } else {
                whereClause = "_id < " + String.valueOf(lastupdate + 1);
            }
        } else {
            if (categoryId != null && categoryId.length() > 0) {
                whereClause = "category " + EquationBuilder.SQLEqual(categoryId);
            }
        }

        String query = null;
        if (whereClause == null) {
            // A null whereClause selects the unfiltered QueryFactory form rather than an empty
            // WHERE.
            query = QueryFactory.getSelectQuery(null, tableName, null, null, null, null);
        } else {
            query = QueryFactory.getSelectQueryWhere(null, tableName, whereClause, null, null, null, null);
        }

        return mSQLiteDatabase.rawQuery(query, null);
    }



    /**
     * Same id bound as the category variant, over every location category.
     */
    public Cursor getUpdatedLocations(int lastupdate) {

        ArrayList<String> fields = new ArrayList<String>();
        fields.add("id as _id");
        fields.add("lat");
        fields.add("lng");
        String whereClause = "_id < " + String.valueOf(lastupdate + 1);
        String query = QueryFactory.getSelectQueryWhere(fields, QueryFactory.TABLE_NAME_LOCATIONS, whereClause,
                "name", "asc", null, null);

        return mSQLiteDatabase.rawQuery(query, null);
    }



    /**
     * Looks a location up by numeric id, returning all of its columns.
     */
    public Cursor getLocationDetail(long id) {
        String query = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_LOCATIONS, "id "
                + EquationBuilder.SQLEqual(id), null, null, null, null);
        return mSQLiteDatabase.rawQuery(query, null);
    }



    /**
     * The id goes in QueryFactory.getSelectQuery's third slot, as in getDetailByUniqueId, and only
     * the name column is selected.
     */
    public Cursor getLocationNameById(String id) {
        ArrayList<String> fields = new ArrayList<String>();
        fields.add("name");
        String query = QueryFactory.getSelectQuery(fields, QueryFactory.TABLE_NAME_LOCATIONS, id, null, null, null);

        return mSQLiteDatabase.rawQuery(query, null);
    }



    /**
     * Just the fields a map marker needs: address, name, image and uniqueid.
     */
    public Cursor getLocationDetailForMap(int id) {
        ArrayList<String> fields = new ArrayList<String>();
        fields.add("address");
        fields.add("name");
        fields.add("image");
        fields.add("uniqueid");
        String query = QueryFactory.getSelectQueryWhere(fields, QueryFactory.TABLE_NAME_LOCATIONS, "id "
                + EquationBuilder.SQLEqual(id), null, null, null, null);

        return mSQLiteDatabase.rawQuery(query, null);
    }



    /**
     * GROUP BY yields one row per distinct category.
     */
    public Cursor getLocationsCategory() {
        String query = "SELECT category FROM app_locations GROUP BY category";
        return mSQLiteDatabase.rawQuery(query, null);
    }



    /*****
     * Start: get POIs details
     */
    public Cursor getPOIs() {
        // All points of interest, sorted by name ascending.
        String query = QueryFactory.getSelectQuery(null, QueryFactory.TABLE_NAME_POI, null, "name", "asc", null);
        return mSQLiteDatabase.rawQuery(query, null);
    }



    /**
     * Exact category_id match with no empty fallback.
     */
    public Cursor getPOIsFilteredByCategoryId(String categoryId) {

        String query = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_POI, "category_id"
                + EquationBuilder.SQLEqual(categoryId), null, null, null, null);

        return mSQLiteDatabase.rawQuery(query, null);
    }



    /**
     * An empty category returns every point of interest, unordered.
     */
    public Cursor getPOIsFilteredByCategoryName(String category) {
        String query = "";
        if (category != null && category.length() != 0) {
            query = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_POI, "category "
                    + EquationBuilder.SQLEqual(category), null, null, null, null);
        } else {
            query = QueryFactory.getSelectQuery(null, QueryFactory.TABLE_NAME_POI, null, null, null, null);
        }

        return mSQLiteDatabase.rawQuery(query, null);
    }



    /**
     * Only the category column, with "category" passed as QueryFactory's last argument, as in
     * getNewsCategory.
     */
    public Cursor getPOIsCategory() {

        ArrayList<String> fields = new ArrayList<String>();
        fields.add("category");
        String query = QueryFactory.getSelectQuery(fields, QueryFactory.TABLE_NAME_POI, null, null, null, "category");

        return mSQLiteDatabase.rawQuery(query, null);
    }



    /**
     * Same marker fields as getLocationDetailForMap, from the points-of-interest table.
     */
    public Cursor getPOIDetailForMap(int id) {
        ArrayList<String> fields = new ArrayList<String>();
        fields.add("address");
        fields.add("name");
        fields.add("image");
        fields.add("uniqueid");
        String query = QueryFactory.getSelectQueryWhere(fields, QueryFactory.TABLE_NAME_POI, "id "
                + EquationBuilder.SQLEqual(id), null, null, null, null);

        return mSQLiteDatabase.rawQuery(query, null);
    }

    /*****
     * End: get POIs details
     */

    public CopyOnWriteArrayList<ConcurrentHashMap<String, String>> getFavoritesControllers() {
        // Loads active controllers that have an android_controller, in ordering order. It keeps
        // those whose parsed configuration has a components entry named "favourites", in any case.
        // The break adds each controller once even if several components match. Controllers with
        // no configuration or no components key are skipped.
        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> favoritesControllersList = new CopyOnWriteArrayList<ConcurrentHashMap<String, String>>();

        String query = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_CONTROLLERS,
                "android_controller is not null and android_controller <> '' and upper(active) = 'YES'",
                "ordering", "asc", null, null);
        Cursor cursor = mSQLiteDatabase.rawQuery(query, null);
        // Puts the cursor on its first row before Utils.parseDataFromCursor turns it into a list
        // of column maps.
        cursor.moveToFirst();
        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllersList = Utils.parseDataFromCursor(cursor);
        if (controllersList != null) {
            int controllerListSize = controllersList.size();
            for (int i = 0; i < controllerListSize; i++) {
                ConcurrentHashMap<String, String> controller = controllersList.get(i);
                JSONObject userObject = ConfigurationUtils.getConfiguration(controller);
                if (userObject != null && userObject.has("components")) {
                    for (int j = 0; j < userObject.optJSONArray("components").length(); j++) {
                        if (userObject.optJSONArray("components").optJSONObject(j).optString("name")
                                .equalsIgnoreCase("favourites")) {
                            favoritesControllersList.add(controller);
                            break;
                        }
                    }
                }
            }
        }

        return favoritesControllersList;
    }



    /**
     * Returns the first active controller by ordering with this instance_id, or an empty map when
     * none match. The id is bound as a parameter; String.valueOf turns a null id into the text
     * "null".
     */
    public ConcurrentHashMap<String, String> getControllerByInstanceId(String instanceId) {
        ConcurrentHashMap<String, String> controllerInfo = new ConcurrentHashMap<String, String>();
        String query = "android_controller is not null and android_controller <> '' and upper(active) = 'YES'";
        query += " and instance_id = ?";

        query = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_CONTROLLERS, query, "ordering", "asc",
                null, null);

        Cursor cursor = mSQLiteDatabase.rawQuery(query, new String[] { String.valueOf(instanceId) });
        cursor.moveToFirst();
        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllersList = Utils.parseDataFromCursor(cursor);
        if (controllersList != null && controllersList.size() > 0) {
            controllerInfo = controllersList.get(0);
        }
        return controllerInfo;
    }



    /**
     * Needs both visible and active to read YES in any case, and a non-empty android_controller.
     */
    public Cursor getControllers() {
        String query = QueryFactory.getSelectQueryWhere(
                null,
                QueryFactory.TABLE_NAME_CONTROLLERS,
                "android_controller is not null and android_controller <> '' and upper(visible) = 'YES' and upper(active) = 'YES' ",
                "ordering", "asc", null, null);
        return mSQLiteDatabase.rawQuery(query, null);
    }



    /**
     * Skips the visible and active filters, keeping only rows with an android_controller.
     */
    public Cursor getAllControllers() {
        String query = QueryFactory.getSelectQueryWhere(
                null,
                QueryFactory.TABLE_NAME_CONTROLLERS,
                "android_controller is not null and android_controller <> '' ", "ordering", "asc", null, null);

        return mSQLiteDatabase.rawQuery(query, null);
    }



    /**
     * Matches the controller by CategoriesListActivity's simple class name, with no active or
     * visible filter.
     */
    public Cursor getCategoriesControllersWithComponents() {
        String query = "android_controller = '" + CategoriesListActivity.class.getSimpleName()
                + "' ";
        query = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_CONTROLLERS, query, "ordering", "asc",
                null, null);
        return mSQLiteDatabase.rawQuery(query, null);
    }



    /**
     * The name is bound as a parameter. It returns the first active match by ordering, or an empty
     * map.
     */
    public ConcurrentHashMap<String, String> getControllerByName(String controllerName) {
        ConcurrentHashMap<String, String> controllerInfo = new ConcurrentHashMap<String, String>();
        String query = "android_controller is not null and android_controller <> '' and upper(active) = 'YES'";
        query += " and android_controller = ?";

        query = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_CONTROLLERS, query, "ordering", "asc",
                null, null);
        Cursor cursor = mSQLiteDatabase.rawQuery(query, new String[] { String.valueOf(controllerName) });
        cursor.moveToFirst();
        CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllersList = Utils.parseDataFromCursor(cursor);
        if (controllersList != null && controllersList.size() > 0) {
            controllerInfo = controllersList.get(0);
        }
        return controllerInfo;
    }



    /**
     * Like getControllerByName but also requires visible, and returns the cursor rather than a
     * parsed map.
     */
    public Cursor getControllerFavoritesByName(String controllerName) {
        String query = "android_controller is not null and android_controller <> '' and upper(visible) = 'YES' and upper(active) = 'YES'";
        query += " and android_controller = ? ";
        query = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_CONTROLLERS, query, "ordering", "asc",
                null, null);
        return mSQLiteDatabase.rawQuery(query, new String[] { String.valueOf(controllerName) });
    }



    /**
     * The id is concatenated into the SQL without quoting, so it must be numeric text.
     */
    public Cursor getControllerById(String controllerId) {
        String query = "id = " + controllerId + " ";

        query = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_CONTROLLERS, query, "ordering", "asc",
                null, null);
        return mSQLiteDatabase.rawQuery(query, null);
    }



    /**
     * Inserts each map as a controller row, one by one with no transaction, so rows written before
     * a failure stay. Every value is cast to String, so a non-String value throws
     * ClassCastException. A null or empty array does nothing.
     */
    public void insertControllers(HashMap<String, Object>[] valueArray) {
        if (valueArray != null && valueArray.length > 0) {
            for (int i = 0; i < valueArray.length; i++) {
                HashMap<String, Object> data = valueArray[i];
                String android_controller = (String) data.get("android_controller");

                Iterator<Map.Entry<String, Object>> it = data.entrySet().iterator();

                ContentValues contentValues = new ContentValues();
                while (it.hasNext()) {
                    Map.Entry<String, Object> entry = it.next();
                    contentValues.put(entry.getKey(), (String) entry.getValue());
                }
                // Re-fetches the shared handle on each row, reopening it if it was closed since
                // the last call.
                mSQLiteDatabase = getDB();
                mSQLiteDatabase.insert(QueryFactory.TABLE_NAME_CONTROLLERS, null, contentValues);
            }

        }
    }



    /**
     * A null where clause deletes every row in the controllers table. Errors are printed and
     * swallowed.
     */
    public void deleteAllControllers() {
        try {
            mSQLiteDatabase.delete(QueryFactory.TABLE_NAME_CONTROLLERS, null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }



    /**
     * Each flag becomes an exact YES or NO test, so rows with any other value match neither
     * combination. For example, visible=true and active=false gives upper(active) = 'NO' and
     * upper(visible) = 'YES'.
     */
    public Cursor getControllers(boolean visible, boolean active) {

        String isActiveFilter = "upper(active) = '" + (active ? "YES" : "NO") + "'";
        String isVisibleFilter = "upper(visible) = '" + (visible ? "YES" : "NO") + "'";
        String query = isActiveFilter + " and " + isVisibleFilter
                + " and android_controller <> '' and android_controller is not null ";

        query = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_CONTROLLERS, query, "ordering", "ASC", null,
                null);
        return mSQLiteDatabase.rawQuery(query, null);
    }



    /**
     * param is used as a column name in the select list, so it must be a real column. The
     * controller name is bound as a parameter.
     */
    public Cursor getControllerParam(String controllerName, String param) {

        ArrayList<String> fields = new ArrayList<String>();
        fields.add(param);
        String query = "android_controller = ? ";

        query = QueryFactory.getSelectQueryWhere(fields, QueryFactory.TABLE_NAME_CONTROLLERS, query, "ordering", "asc",
                null, null);
        return mSQLiteDatabase.rawQuery(query, new String[] { String.valueOf(controllerName) });
    }
    /*
     * end: controller
     */

    public Cursor getVouchers(String vstatus) {
        // Starts with creation-date order. Status "1" switches to redemption_date and status "2"
        // to expiration_date. Any other value, including null, keeps the creation-date query.
        String query = "";

        query = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_VOUCHERS_USERS, "status "
                + EquationBuilder.SQLEqual(vstatus) + " ", "creation_date", "asc", null, null);
        if (vstatus != null && vstatus.compareToIgnoreCase("1") == 0) {
            query = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_VOUCHERS_USERS, "status "
                    + EquationBuilder.SQLEqual(vstatus) + " ", "redemption_date", "asc", null, null);
        } else if (vstatus != null && vstatus.compareToIgnoreCase("2") == 0) {
            query = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_VOUCHERS_USERS, "status "
                    + EquationBuilder.SQLEqual(vstatus) + " ", "expiration_date", "asc", null, null);
        }

        return mSQLiteDatabase.rawQuery(query, null);
    }



    /**
     * Requires both the status and the code to match, with no ordering.
     */
    public Cursor getVoucherDetails(String vstatus, String vcode) {
        String query = "";

        query = QueryFactory.getSelectQueryWhere(
                null,
                QueryFactory.TABLE_NAME_VOUCHERS_USERS,
                "status " + EquationBuilder.SQLEqual(vstatus) + " and vcode " + EquationBuilder.SQLEqual(vcode), null,
                null, null, null);

        return mSQLiteDatabase.rawQuery(query, null);
    }



    /**
     * Reads from the TABLE_NAME_STAFF constant, ordered by the ordering column ascending.
     */
    public Cursor getStaff() {
        String query = QueryFactory.getSelectQuery(null, QueryFactory.TABLE_NAME_STAFF, null, "ordering", "asc",
                null);

        return mSQLiteDatabase.rawQuery(query, null);
    }



    /**
     * Reads from TABLE_NAME_STAFFS, descending by ordering. An empty category returns every row.
     */
    public Cursor getFilteredStaffs(String category) {
        String query = "";
        if (category != null && category.length() != 0) {
            query = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_STAFFS, "category "
                    + EquationBuilder.SQLEqual(category), "ordering", "desc", null, null);
        } else {
            query = QueryFactory.getSelectQuery(null, QueryFactory.TABLE_NAME_STAFFS, "", "ordering", "desc", null);
        }

        return mSQLiteDatabase.rawQuery(query, null);
    }



    /**
     * One row per distinct category in app_staff.
     */
    public Cursor getStaffsCategory() {
        return mSQLiteDatabase.rawQuery("SELECT category FROM app_staff GROUP BY category", null);
    }



    /**
     * Returns only the ids of planning rows for a location and weekday, via the weekday column.
     */
    public Cursor getActivitiesSectionsBySelectionDay(String locationId, int day_od_week) {
        ArrayList<String> fields = new ArrayList<String>();
        fields.add("id as _id");
        String query = QueryFactory.getSelectQueryWhere(fields, QueryFactory.TABLE_NAME_ACTIVITIES_PLANNING,
                "location_id " + EquationBuilder.SQLEqual(locationId) + " and weekday "
                        + EquationBuilder.SQLEqual(day_od_week), null, null, null, null);

        return mSQLiteDatabase.rawQuery(query, null);
    }



    /**
     * Full planning rows sorted by hour, filtered on the week_day column.
     */
    public Cursor getActivitiesItemsVersioned(String locationId, int day_od_week) {

        String query = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_ACTIVITIES_PLANNING,
                "location_id " + EquationBuilder.SQLEqual(locationId) + " and week_day "
                        + EquationBuilder.SQLEqual(day_od_week), "hour", "asc", null, null);

        return mSQLiteDatabase.rawQuery(query, null);
    }



    /**
     * Buckets the day's planner rows by the first two characters of hour, which assumes
     * zero-padded times. "09:30" gives range "09" and title "09:00", with one row per hour bucket
     * in ascending order.
     */
    public Cursor getActivitiesSections(String locationId, int day_od_week) {
        String query = "SELECT SUBSTR(hour,1,2) as range , SUBSTR(hour,1,2)||':00'  as title FROM app_planner WHERE location_id"
                + EquationBuilder.SQLEqual(locationId) + " AND weekday" + EquationBuilder.SQLEqual(day_od_week)
                + " GROUP BY SUBSTR(hour,1,2) ORDER BY SUBSTR(hour,1,2) ASC";

        return mSQLiteDatabase.rawQuery(query, null);
    }



    /**
     * hour is compared with the two-character prefix, so pass a range value from
     * getActivitiesSections, such as "09", not a full time.
     */
    public Cursor getActivitiesItems(String locationId, int day_od_week, String hour) {
        String query = "SELECT * FROM app_planner WHERE location_id" + EquationBuilder.SQLEqual(locationId)
                + " AND weekday" + EquationBuilder.SQLEqual(day_od_week) + " AND SUBSTR(hour,1,2)"
                + EquationBuilder.SQLEqual(hour) + " ORDER BY hour ASC";

        return mSQLiteDatabase.rawQuery(query, null);
    }



    /**
     * Returns every column of the planner row with this uniqueid, with id aliased as _id.
     */
    public Cursor getBookingDetail(String uniqueid) {
        String query = "SELECT id as _id, * FROM app_planner WHERE uniqueid" + EquationBuilder.SQLEqual(uniqueid);

        return mSQLiteDatabase.rawQuery(query, null);
    }



    /**
     * Only the weekday column of the matching planner row.
     */
    public Cursor getWeekDay(String uniqueid) {
        return mSQLiteDatabase.rawQuery("SELECT weekday FROM app_planner WHERE uniqueid"
                + EquationBuilder.SQLEqual(uniqueid), null);
    }



    /**
     * Courses for one location, by name ascending.
     */
    public Cursor getCoursesByLocation(String locationId) {
        return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_courses WHERE location_id"
                + EquationBuilder.SQLEqual(locationId) + " ORDER BY name ASC", null);
    }



    /**
     * Every course, sorted by location_name so courses group by place.
     */
    public Cursor getAllCourses() {
        return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_courses ORDER BY location_name ASC", null);
    }



    /**
     * The id is boxed to a Long before EquationBuilder formats it.
     */
    public Cursor getServiceInfo(long service_id) {
        return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_services WHERE id"
                + EquationBuilder.SQLEqual(Long.valueOf(service_id)), null);
    }



    /**
     * All services in ascending ordering order.
     */
    public Cursor getServices() {
        return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_services ORDER BY ordering ASC", null);
    }



    /**
     * Unlike getServices, both branches sort descending by ordering. An empty category returns
     * every service.
     */
    public Cursor getFilteredServices(String category) {

        if (Utils.isEmpty(category)) {
            return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_services ORDER BY ordering DESC", null);
        } else {
            return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_services WHERE category"
                    + EquationBuilder.SQLEqual(category) + " ORDER BY ordering DESC", null);
        }
    }



    /**
     * One row per distinct service category.
     */
    public Cursor getServicesCategory() {
        return mSQLiteDatabase.rawQuery("SELECT category FROM app_services GROUP BY category", null);
    }



    /**
     * With a category, filters by category and location but adds no ORDER BY. With an empty
     * category, filters by location only, newest date first.
     */
    public Cursor getFilteredProductsByCategoryName(String category, String locationId) {
        if (Utils.isEmpty(category)) {
            return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_products WHERE location_id"
                    + EquationBuilder.SQLEqual(locationId) + " ORDER BY date DESC", null);
        } else {
            return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_products WHERE category"
                    + EquationBuilder.SQLEqual(category) + " AND location_id" + EquationBuilder.SQLEqual(locationId),
                    null);
        }

    }



    /**
     * Filters on the category column. Only the unfiltered branch is sorted by date.
     */
    public Cursor getFilteredProducts(String category) {
        if (Utils.isEmpty(category)) {
            return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_products ORDER BY date DESC", null);
        } else {
            return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_products WHERE category"
                    + EquationBuilder.SQLEqual(category), null);
        }
    }



    /**
     * Filters on category_id instead of category. An empty value returns every product, newest
     * first.
     */
    public Cursor getFilteredProductsExt(String category) {
        if (Utils.isEmpty(category)) {
            return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_products ORDER BY date DESC", null);
        } else {
            return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_products WHERE category_id"
                    + EquationBuilder.SQLEqual(category), null);
        }
    }



    /**
     * Filters on category_id together with location. An empty category returns the location's
     * products by date descending.
     */
    public Cursor getFilteredProducts(String category, String locationId) {
        if (Utils.isEmpty(category)) {
            return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_products WHERE location_id"
                    + EquationBuilder.SQLEqual(locationId) + " ORDER BY date DESC", null);
        } else {
            return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_products WHERE category_id"
                    + EquationBuilder.SQLEqual(category) + " AND location_id" + EquationBuilder.SQLEqual(locationId),
                    null);
        }
    }



    /**
     * Builds the same queries as the two-argument getFilteredProducts.
     */
    public Cursor getFilteredProductsExt(String category, String locationId) {
        if (Utils.isEmpty(category)) {
            return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_products WHERE location_id"
                    + EquationBuilder.SQLEqual(locationId) + " ORDER BY date DESC", null);
        } else {
            return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_products WHERE category_id"
                    + EquationBuilder.SQLEqual(category) + " AND location_id" + EquationBuilder.SQLEqual(locationId),
                    null);
        }
    }



    /**
     * Distinct categories of the products whose parent_name equals the controller name.
     */
    public Cursor getProductsCategory(String controller) {
        return mSQLiteDatabase.rawQuery("SELECT DISTINCT category FROM app_products WHERE parent_name"
                + EquationBuilder.SQLEqual(controller), null);
    }



    /**
     * Runs the same query as getProductsCategory.
     */
    public Cursor getProductsExtCategory(String controller) {
        return mSQLiteDatabase.rawQuery("SELECT DISTINCT category FROM app_products WHERE parent_name"
                + EquationBuilder.SQLEqual(controller), null);
    }



    /**
     * The table name is concatenated, so it must be a real table. It returns distinct names whose
     * parent_id equals the controller value.
     */
    public Cursor getItemCategories(String table, String controller) {

        return mSQLiteDatabase.rawQuery("SELECT DISTINCT name FROM " + table + " WHERE parent_id"
                + EquationBuilder.SQLEqual(controller), null);
    }



    /**
     * Returns the product with this id, with id aliased as _id.
     */
    public Cursor getProductsDetail(long vet_id) {
        return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_products WHERE id"
                + EquationBuilder.SQLEqual(Long.valueOf(vet_id)), null);
    }



    /**
     * Runs the same query as getProductsDetail on app_products.
     */
    public Cursor getEComProductsDetail(long vet_id) {
        return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_products WHERE id"
                + EquationBuilder.SQLEqual(Long.valueOf(vet_id)), null);
    }



    /**
     * Every image row that createOrUpdate stored under this uniqueid.
     */
    public Cursor getRelatedImages(String uniqueid) {
        return mSQLiteDatabase.rawQuery("SELECT * FROM app_relatedimages WHERE uniqueid"
                + EquationBuilder.SQLEqual(uniqueid), null);
    }

    /**
     * Uses the helper's own connection from getReadableDatabase, opened from the path given to the
     * superclass, rather than the shared static handle.
     */
    public Cursor getCategoriesOfComponent(String component) {
        return getReadableDatabase().rawQuery(
                "SELECT id as _id, * FROM app_categories WHERE component"
                        + EquationBuilder.SQLEqual(component) + " ORDER BY name ASC", null);
    }



    /**
     * parent_id is matched exactly, so "0" selects root categories and any other id selects that
     * parent's children.
     */
    public Cursor getRootCategoris(String component, String parent_id) {
        if (Utils.isNotEmpty(parent_id) && parent_id.equals("0")) {
            return getReadableDatabase().rawQuery(
                    "SELECT id as _id, * FROM app_categories WHERE component"
                            + EquationBuilder.SQLEqual(component) + " AND parent_id" + EquationBuilder.SQLEqual("0"),
                    null);
        } else {
            return getReadableDatabase().rawQuery(
                    "SELECT id as _id, * FROM app_categories WHERE component"
                            + EquationBuilder.SQLEqual(component) + " AND parent_id" + EquationBuilder.SQLEqual(parent_id),
                    null);
        }
    }

    /**
     * COUNT(*) always returns one row, so the cursor can be read at once and then closed here.
     */
    public int getAppSettingsCount() {
        int count = 0;
        Cursor cursor = mSQLiteDatabase.rawQuery("SELECT COUNT(*) FROM app_settings", null);
        cursor.moveToFirst();
        count = cursor.getInt(0);
        cursor.close();
        return count;
    }



    /**
     * Pages through app_settings with no ORDER BY, so SQLite gives no guaranteed order between
     * pages. For example, limit 50 and offset 100 skip 100 rows and return at most 50.
     */
    public Cursor getPartialSettings(int limit, int offset) {
        return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_settings LIMIT " + limit
                + " OFFSET " + offset, null);
    }



    /**
     * Image galleries, newest date first.
     */
    public Cursor getImageGalleries() {
        return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_galleries ORDER BY date DESC", null);
    }



    /**
     * One gallery by numeric id, without the _id alias.
     */
    public Cursor getImageGallery(long id) {
        return mSQLiteDatabase.rawQuery("SELECT * FROM app_galleries WHERE id"
                + EquationBuilder.SQLEqual(Long.valueOf(id)), null);
    }



    /**
     * Video galleries, newest date first.
     */
    public Cursor getVideoGalleries() {
        return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_video_galleries ORDER BY date DESC", null);
    }



    /**
     * Reads a single video row from app_videos by id.
     */
    public Cursor getVideoInfo(long id) {
        return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_videos WHERE id"
                + EquationBuilder.SQLEqual(Long.valueOf(id)), null);
    }



    /**
     * Runs the same app_videos query as getVideoInfo.
     */
    public Cursor getVideoGallery(long id) {
        return mSQLiteDatabase.rawQuery("SELECT id as _id, * FROM app_videos WHERE id"
                + EquationBuilder.SQLEqual(Long.valueOf(id)), null);
    }



    /**
     * LIMIT 0,1 means offset 0 and count 1, so at most the first biography row is returned.
     */
    public Cursor getBiography() {
        return mSQLiteDatabase.rawQuery("SELECT id as _id,* FROM app_biography  LIMIT 0,1", null);
    }



    /**
     * MAX always returns one row. On an empty table, or when every lastupdate is NULL, the value
     * is NULL and "0" is returned instead. The table name is concatenated.
     */
    public String getLastUpdate(String table) {
        String lastUpdate = "";
        Cursor cursor = mSQLiteDatabase.rawQuery("SELECT MAX(lastupdate) AS last FROM " + table, null);
        cursor.moveToFirst();
        lastUpdate = (cursor.getString(cursor.getColumnIndex("last")) != null) ? cursor.getString(cursor
                .getColumnIndex("last")) : "0";
        Utils.manageCursor(cursor);
        return lastUpdate;
    }



    /**
     * Normalizes the id key first: when "uniqueid" is missing, it is copied from "uniqid", or
     * failing that from "unique_id", which changes the caller's JSONObject. The per-type store is
     * named "fav_" plus the type and keyed by uniqueid. An existing favorite returns false and
     * changes nothing. Otherwise the object goes into the store and a row into app_favorites.
     * favoritesObject must not be null.
     */
    public boolean addFavorites(JSONObject favoritesObject, String type) {
        if (!favoritesObject.has("uniqueid")) {
            if (favoritesObject.has("uniqid") || favoritesObject.has("unique_id")) {
                try {
                    if (favoritesObject.has("uniqid")) {
                        favoritesObject.put("uniqueid", favoritesObject.optString("uniqid"));
                    } else if (favoritesObject.has("unique_id")) {
                        favoritesObject.put("uniqueid", favoritesObject.optString("unique_id"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        FavoritesStorage favoritesStorage = new FavoritesStorage(getContext(), "fav_" + type,
                "uniqueid");
        if (favoritesStorage.isFavoriteByObject(favoritesObject)) {
            return false;
        } else {
            favoritesStorage.addFavorite(favoritesObject);
            // Both values are bound as arguments. The table row is what getFavorites joins
            // against.
            mSQLiteDatabase.execSQL("INSERT INTO app_favorites (uniqueid, type) VALUES (?, ?)", new Object[] { favoritesObject.optString("uniqueid"), type });
            return true;
        }
    }



    /**
     * Removes the favorite from the per-type store and from app_favorites, keeping the two in
     * step.
     */
    public void deleteFavorite(String uniqueid, String type) {
        FavoritesStorage favoritesStorage = new FavoritesStorage(getContext(), "fav_" + type,
                "uniqueid");
        favoritesStorage.removeFavoriteById(uniqueid);
        mSQLiteDatabase.delete("app_favorites", "uniqueid = ? AND type = ?", new String[] { uniqueid, type });
    }



    /*
     * Check if exists in the favorites
     * uniqueid: -condition to filter
     * type: to select only the favorites of the corresponding type
     */
    public boolean isFavoriteExist(String uniqueid, String type) {
        // Answers from the per-type FavoritesStorage only; the app_favorites table is not queried.
        FavoritesStorage favoritesStorage = new FavoritesStorage(getContext(), "fav_" + type,
                "uniqueid");
        return favoritesStorage.isFavoriteById(uniqueid);
    }



    /*
     * Joins the favorites table with the table of the given item type to get the data shown in the favorites preview
     */
    public Cursor getFavorites(String type) {
        // Each branch is an inner join on uniqueid, so favorites whose item row is gone drop out.
        // The join does not test a.type. Any type without a branch returns null, and type must not
        // be null.
        Cursor curs = null;

        if (type.equals("events")) {
            curs = mSQLiteDatabase
                    .rawQuery(
                            "SELECT b.id as _id, b.uniqueid, b.title, b.subtitle, b.category, b.date, b.image FROM app_favorites as a INNER JOIN app_events AS b ON a.uniqueid=b.uniqueid ORDER BY b.date DESC",
                            null);
        } else if (type.equals("videogallery")) {
            curs = mSQLiteDatabase
                    .rawQuery(
                            "SELECT b.id as _id, b.uniqueid, b.name, b.image FROM app_favorites as a INNER JOIN app_videos AS b ON a.uniqueid=b.uniqueid ORDER BY b.lastupdate DESC",
                            null);
        } else if (type.equals("news")) {
            curs = mSQLiteDatabase
                    .rawQuery(
                            "SELECT b.id as _id, b.uniqueid, b.title, b.subtitle, b.category, b.date, b.image FROM app_favorites as a INNER JOIN app_news  AS b ON a.uniqueid=b.uniqueid ORDER BY b.date DESC",
                            null);
        } else if (type.equals("location")) {
            curs = mSQLiteDatabase
                    .rawQuery(
                            "SELECT b.id as _id, b.uniqueid, b.name, b.address, b.city, b.image, b.name FROM app_favorites as a INNER JOIN app_locations AS b ON a.uniqueid=b.uniqueid ORDER BY b.name ASC",
                            null);
        } else if (type.equals("poi")) {
            curs = mSQLiteDatabase
                    .rawQuery(
                            "SELECT b.id as _id, b.uniqueid, b.name, b.address, b.city, b.image, b.name FROM app_favorites as a INNER JOIN app_points_of_interest AS b ON a.uniqueid=b.uniqueid ORDER BY b.name ASC",
                            null);
        }

        else if (type.equals("products")) {
            curs = mSQLiteDatabase
                    .rawQuery(
                            "SELECT b.id as _id, b.uniqueid, b.title, b.subtitle, b.category, b.price, b.image FROM app_favorites as a INNER JOIN app_products AS b ON a.uniqueid=b.uniqueid ORDER BY b.date DESC",
                            null);
        } else if (type.equals("ecommerce_product")) {
            curs = mSQLiteDatabase
                    .rawQuery(
                            "SELECT b.id as _id, b.uniqueid, b.title, b.subtitle, b.category, b.price, b.image FROM app_favorites as a INNER JOIN app_products AS b ON a.uniqueid=b.uniqueid ORDER BY b.date DESC",
                            null);
        } else if (type.equals("booking")) {
            curs = mSQLiteDatabase
                    .rawQuery(
                            "SELECT b.id as _id, b.uniqueid, b.id AS activity_id, b.name, b.hour, b.hour_stop, b.area, b.weekday, b.color, b.image FROM app_favorites as a INNER JOIN app_planner AS b ON a.uniqueid=b.uniqueid ORDER BY b.name ASC",
                            null);
        } else if (type.equals("staff")) {
            curs = mSQLiteDatabase
                    .rawQuery(
                            "SELECT b.id as _id, b.uniqueid, b.name, b.role, b.email, b.category, b.image FROM app_favorites as a INNER JOIN app_staff AS b ON a.uniqueid=b.uniqueid ORDER BY b.lastupdate DESC",
                            null);
        } else if (type.equals("services")) {
            curs = mSQLiteDatabase
                    .rawQuery(
                            "SELECT b.id as _id, b.uniqueid, b.title, b.category, b.image FROM app_favorites as a INNER JOIN app_services AS b ON a.uniqueid=b.uniqueid ORDER BY b.lastupdate DESC",
                            null);
        }
        return curs;
    }



    /**
     * The table name goes to QueryFactory.getCountQuery. The cursor is closed here, and the count
     * stays 0 if reading it throws.
     */
    public int getCount(String table) {
        String QUERY_COUNT = QueryFactory.getCountQuery(table, null);
        Cursor cursor = mSQLiteDatabase.rawQuery(QUERY_COUNT, null);
        int count = 0;
        try {
            cursor.moveToFirst();
            count = cursor.getInt(0);
        } catch (Exception ex) {
            // an empty result leaves the count at 0
        }
        cursor.close();
        return count;
    }



    /**
     * Distinct product categories, limited to one location when an id is given.
     */
    public Cursor getProductsCategoriesByLocationId(String locationId) {
        if (locationId != null && locationId.length() > 0) {
            return mSQLiteDatabase.rawQuery("SELECT DISTINCT category FROM app_products WHERE location_id"
                    + EquationBuilder.SQLEqual(locationId), null);
        } else {
            return mSQLiteDatabase.rawQuery("SELECT DISTINCT category FROM app_products", null);
        }

    }



    /**
     * Four cases from the two optional filters: location and category, location only, category
     * only, or neither. All are sorted by date, newest first.
     */
    public Cursor getProductsByLocationIdAndCategoryName(String locationId, String category) {
        String query = "";
        if (locationId != null && locationId.length() > 0) {
            if (category != null && category.length() > 0) {
                query = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_PRODUCTS, "location_id"
                        + EquationBuilder.SQLEqual(locationId) + " AND category"
                        + EquationBuilder.SQLEqual(category), "date", "desc", null, null);
            } else {
                query = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_PRODUCTS, "location_id"
                        + EquationBuilder.SQLEqual(locationId), "date", "desc", null, null);
            }
        } else {
            if (category != null && category.length() > 0) {
                query = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_PRODUCTS, "category"
                        + EquationBuilder.SQLEqual(category), "date", "desc", null, null);
            } else {
                query = QueryFactory.getSelectQuery(null, QueryFactory.TABLE_NAME_PRODUCTS, null, "date", "desc",
                        null);
            }
        }
        return mSQLiteDatabase.rawQuery(query, null);
    }



    /**
     * Distinct event categories, limited to a location when one is given.
     */
    public Cursor getEventsCategoriesByLocationId(String locationId) {
        if (locationId != null && locationId.length() > 0) {
            return mSQLiteDatabase.rawQuery("SELECT DISTINCT category FROM app_events WHERE location_id"
                    + EquationBuilder.SQLEqual(locationId), null);
        } else {
            return mSQLiteDatabase.rawQuery("SELECT DISTINCT category FROM app_events", null);
        }

    }



    /**
     * Same four-way filter as the products version, on events, newest date first.
     */
    public Cursor getEventsByLocationIdAndCategoryName(String locationId, String category) {
        String query = "";
        if (locationId != null && locationId.length() > 0) {
            if (category != null && category.length() > 0) {
                query = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_EVENTS, "location_id"
                        + EquationBuilder.SQLEqual(locationId) + " AND category"
                        + EquationBuilder.SQLEqual(category), "date", "desc", null, null);
            } else {
                query = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_EVENTS, "location_id"
                        + EquationBuilder.SQLEqual(locationId), "date", "desc", null, null);
            }
        } else {
            if (category != null && category.length() > 0) {
                query = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_EVENTS, "category"
                        + EquationBuilder.SQLEqual(category), "date", "desc", null, null);
            } else {
                query = QueryFactory
                        .getSelectQuery(null, QueryFactory.TABLE_NAME_EVENTS, null, "date", "desc", null);
            }
        }
        return mSQLiteDatabase.rawQuery(query, null);
    }



    /**
     * Distinct news categories, limited to a location when one is given.
     */
    public Cursor getNewsCategoriesByLocationId(String locationId) {
        if (locationId != null && locationId.length() > 0) {
            return mSQLiteDatabase.rawQuery("SELECT DISTINCT category FROM app_news  WHERE location_id"
                    + EquationBuilder.SQLEqual(locationId), null);
        } else {
            return mSQLiteDatabase.rawQuery("SELECT DISTINCT category FROM app_news ", null);
        }

    }



    /**
     * Same four-way location and category filter, on news, newest date first.
     */
    public Cursor getNewsByLocationIdAndCategoryName(String locationId, String category) {
        String query = "";
        if (locationId != null && locationId.length() > 0) {
            if (category != null && category.length() > 0) {
                query = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_NEWS, "location_id"
                        + EquationBuilder.SQLEqual(locationId) + " AND category"
                        + EquationBuilder.SQLEqual(category), "date", "desc", null, null);
            } else {
                query = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_NEWS, "location_id"
                        + EquationBuilder.SQLEqual(locationId), "date", "desc", null, null);
            }
        } else {
            if (category != null && category.length() > 0) {
                query = QueryFactory.getSelectQueryWhere(null, QueryFactory.TABLE_NAME_NEWS, "category"
                        + EquationBuilder.SQLEqual(category), "date", "desc", null, null);
            } else {
                query = QueryFactory.getSelectQuery(null, QueryFactory.TABLE_NAME_NEWS, null, "date", "desc", null);
            }
        }
        return mSQLiteDatabase.rawQuery(query, null);
    }

}
