/*
 * Stores log records in one SQLite table through SQLiteOpenHelper, with insert, read, update,
 * delete and count operations. Each method opens the database, runs one statement and closes it
 * again, so no connection is held between calls. Reads rebuild LogEntry objects column by column.
 * Writes map LogEntry getters to columns by position and stamp modification times from a shared
 * formatter. The schema is created once in onCreate and is never migrated.
 */
package info.selmevia.usageanalyzer;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LogDatabase extends SQLiteOpenHelper {

    /**
     * Per-class tag for the onCreate and onUpgrade log lines.
     */
    private String logTag = this.getClass().getName();

    // Database Version
    public static final int DATABASE_VERSION = 1;

    // Database Name
    public static final String TABLE_NAME = "log";

    // Table name
    public static final String TABLE_LOG = "log";

    // Column names
    public static final String COLUMN_ID = "idpk";
    public static final String COLUMN_CODE = "code";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_TAG = "tag";
    public static final String COLUMN_MESSAGE = "message";
    /**
     * Stores LogEntry.getTimeMillis and is read back with Long.parseLong, so a row with no value
     * here makes reads throw NumberFormatException.
     */
    public static final String COLUMN_TYPE_NUM = "typeNum";
    /**
     * The column default applies only to rows inserted without this value. insertLog always sets
     * it, so the SQLite default is not used by this class's inserts.
     */
    public static final String COLUMN_CREATE_DATE = "createDate";
    public static final String COLUMN_MODIFY_DATE = "modifyDate";


    // Database creation sql statement
    private static final String CREATE_TABLE_SQL = "CREATE TABLE " + TABLE_NAME + " ("
            + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_CODE + " TEXT, "
            + COLUMN_NAME + " TEXT, "
            + COLUMN_TAG + " TEXT, "
            + COLUMN_MESSAGE + " TEXT, "
            + COLUMN_TYPE_NUM + " INTEGER, "
            + COLUMN_CREATE_DATE + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
            + COLUMN_MODIFY_DATE + " TIMESTAMP );";


    /**
     * Produces local-time strings in year-month-day hour:minute:second form for createDate and
     * modifyDate. SimpleDateFormat keeps mutable state, so insert and update calls on one instance
     * must not overlap.
     */
    @SuppressLint("SimpleDateFormat") final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * The database file takes the table name, log, at version 1; SQLiteOpenHelper calls onCreate
     * on first open when the file is new.
     */
    public LogDatabase(Context context) {
        super(context, TABLE_NAME, null, DATABASE_VERSION);
    }


    /**
     * Runs SQLite VACUUM to rebuild the file and reclaim the space of deleted rows.
     */
    private void vacuumDatabase() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("vacuum");
        db.close();
    }

    // ///////////////////////////////////////////////////////
    // //////////////////// CRUD functions ///////////////////
    // ///////////////////////////////////////////////////////
    public long insertLog(LogEntry log) {
        // Record fields map to columns by position, not by name. Timestamp goes to code, source to
        // name, tag to tag, message to message, timeMillis to typeNum. Returns the new row id,
        // or -1 if the insert fails.
        Date now = new Date();
        // Each call opens the writable database and closes it after the single insert.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(LogDatabase.COLUMN_CODE, log.getTimestamp());
        values.put(LogDatabase.COLUMN_NAME, log.getSource());
        values.put(LogDatabase.COLUMN_TAG, log.getTag());
        values.put(LogDatabase.COLUMN_MESSAGE, log.getMessage());
        values.put(LogDatabase.COLUMN_TYPE_NUM, log.getTimeMillis());
        // Both dates come from the same Date, so a new row has identical createDate and
        // modifyDate.
        values.put(LogDatabase.COLUMN_MODIFY_DATE, dateFormat.format(now));
        values.put(LogDatabase.COLUMN_CREATE_DATE, dateFormat.format(now));

        long id = db.insert(LogDatabase.TABLE_LOG, null, values);
        db.close();

        return id;
    }

    public void deleteAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        // An empty where clause adds no WHERE condition, so every row is removed; AUTOINCREMENT
        // keeps old ids from being reused afterward.
        db.delete(TABLE_NAME, "", null);
        db.close();
    }


    /**
     * Matches on the entry's id only. Other fields are ignored, and an id with no row deletes
     * nothing.
     */
    public void deleteLog(LogEntry log) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME, COLUMN_ID + "=?",
                new String[]{String.valueOf(log.getId())});
        db.close();
    }

    /**
     * Reads every row into a new list, and an empty table gives an empty list. There is no ORDER
     * BY, so the order is whatever SQLite returns.
     */
    public List<LogEntry> getAllLogs() {
        List<LogEntry> list = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_NAME;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {

                // Indexes are looked up again for each row; every name is in the schema, so none
                // comes back as -1.
                int indexIdPK = cursor.getColumnIndex(COLUMN_ID);
                int indexCode = cursor.getColumnIndex(COLUMN_CODE);
                int indexName = cursor.getColumnIndex(COLUMN_NAME);
                int indexTag = cursor.getColumnIndex(COLUMN_TAG);
                int indexMessage = cursor.getColumnIndex(COLUMN_MESSAGE);
                int indexTypeNum = cursor.getColumnIndex(COLUMN_TYPE_NUM);
                int indexCreateDate = cursor.getColumnIndex(COLUMN_CREATE_DATE);
                int indexModifyDate = cursor.getColumnIndex(COLUMN_MODIFY_DATE);

                // The id is read as text and parsed. typeNum below likewise needs a numeric value,
                // or parsing throws.
                int idPK = Integer.parseInt(cursor.getString(indexIdPK));
                String code = cursor.getString(indexCode);
                String name = cursor.getString(indexName);
                String tag = cursor.getString(indexTag);
                String message = cursor.getString(indexMessage);
                long typeNum = Long.parseLong(cursor.getString(indexTypeNum));
                String createDate = cursor.getString(indexCreateDate);
                String modifyDate = cursor.getString(indexModifyDate);

                LogEntry log = new LogEntry();
                log.setId(idPK);
                log.setTimestamp(code);
                log.setSource(name);
                log.setTag(tag);
                log.setMessage(message);
                log.setTimeMillis(typeNum);
                log.setCreateDate(createDate);
                log.setModifyDate(modifyDate);

                // Adding entry to list
                list.add(log);

            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        // return entry list
        return list;
    }



    /**
     * Returns the entry with that id, or null when no row matches. The columns are selected
     * explicitly, and the entry is built through the eight-argument constructor.
     */
    public LogEntry getLog(int idpk) {
        LogEntry log = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, new String[]{COLUMN_ID,
                        COLUMN_CODE, COLUMN_NAME, COLUMN_TAG, COLUMN_MESSAGE,
                        COLUMN_TYPE_NUM, COLUMN_CREATE_DATE, COLUMN_MODIFY_DATE}, COLUMN_ID + "=?",
                new String[]{String.valueOf(idpk)}, null, null, null, null);
        // When no row matches, log stays null; both branches close the cursor.
        if (cursor != null) {
            if (cursor.moveToFirst()) {

                int indexIdPK = cursor.getColumnIndex(COLUMN_ID);
                int indexCode = cursor.getColumnIndex(COLUMN_CODE);
                int indexName = cursor.getColumnIndex(COLUMN_NAME);
                int indexTag = cursor.getColumnIndex(COLUMN_TAG);
                int indexMessage = cursor.getColumnIndex(COLUMN_MESSAGE);
                int indexTypeNum = cursor.getColumnIndex(COLUMN_TYPE_NUM);
                int indexCreateDate = cursor.getColumnIndex(COLUMN_CREATE_DATE);
                int indexModifyDate = cursor.getColumnIndex(COLUMN_MODIFY_DATE);

                int idPK = Integer.parseInt(cursor.getString(indexIdPK));
                String code = cursor.getString(indexCode);
                String name = cursor.getString(indexName);
                String tag = cursor.getString(indexTag);
                String message = cursor.getString(indexMessage);
                long typeNum = Long.parseLong(cursor.getString(indexTypeNum));
                String createDate = cursor.getString(indexCreateDate);
                String modifyDate = cursor.getString(indexModifyDate);


                // Arguments follow the table column order, from idpk to modifyDate.
                log = new LogEntry(idPK, code, name, tag, message, typeNum, createDate, modifyDate);

                cursor.close();
            } else {
                cursor.close();
            }
        }

        // The database is closed whether or not a row was found.
        db.close();

        return log;
    }


    /**
     * Counts by loading all rows into a cursor and reading its size, not by SQL COUNT.
     */
    public int getCount() {
        String countQuery = "SELECT * FROM " + TABLE_NAME;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        // Equals the number of rows in the table, and 0 when it is empty.
        int count = cursor.getCount();
        cursor.close();
        db.close();

        return count;
    }

    /**
     * Rewrites every data column of the row whose id matches log.getId and returns the number of
     * rows changed, 0 when none matches.
     */
    public int updateLog(LogEntry log) {
        Date now = new Date();
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put(LogDatabase.COLUMN_CODE, log.getTimestamp());
        values.put(LogDatabase.COLUMN_NAME, log.getSource());
        values.put(LogDatabase.COLUMN_TAG, log.getTag());
        values.put(LogDatabase.COLUMN_MESSAGE, log.getMessage());
        values.put(LogDatabase.COLUMN_TYPE_NUM, log.getTimeMillis());
        // Only modifyDate is refreshed; createDate keeps its insert-time value.
        values.put(LogDatabase.COLUMN_MODIFY_DATE, dateFormat.format(now));

        // updating row
        int result = db.update(LogDatabase.TABLE_LOG, values,
                LogDatabase.COLUMN_ID + "=?", new String[]{String.valueOf(log.getId())});

        db.close();

        return result;

    }

    /**
     * Runs once when the database file is first created and builds the log table from
     * CREATE_TABLE_SQL.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // create tables here
        db.execSQL(CREATE_TABLE_SQL);
        Log.d(logTag, "Creating DB...");
    }

    /**
     * Only logs the versions. Raising DATABASE_VERSION changes no schema and keeps existing rows
     * as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(logTag, "Upgrade DB from v" + oldVersion + " to v" + newVersion);
    }

}
