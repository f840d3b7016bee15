/*
 * Keeps UsageRecord objects in one SQLite table named reminder, and each insert, read, update,
 * delete or count call opens the database, runs one statement and closes it. Record fields map to
 * the reminder columns by position, not by matching names. The record's type field serves as the
 * row id for deletes, updates and reads. Reading a row back reverses the write mapping and also
 * fills the record's comment and note from the two date columns. The schema is created once in
 * onCreate and is never migrated.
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

public class ReminderDatabase extends SQLiteOpenHelper {

    /**
     * Per-class tag for the onCreate and onUpgrade log lines.
     */
    private String logTag = this.getClass().getName();

    // Database Version
    public static final int DATABASE_VERSION = 1;

    // Database Name
    public static final String TABLE_NAME = "reminder";

    // Table name
    public static final String TABLE_REMINDER = "reminder";

    // Column names
    public static final String COLUMN_ID = "idpk";
    public static final String COLUMN_NAME = "name";
    /**
     * Filled from UsageRecord.getFirstTimeStamp and parsed back with Long.parseLong, so a row with
     * no value here makes reads throw NumberFormatException.
     */
    public static final String COLUMN_QUOTA_SECOND_NUM = "quotaSecondNum";
    public static final String COLUMN_WARNING_MESSAGE = "warningMessage";
    /**
     * Filled from getLastTimeStamp and parsed back as a long, with the same rule as
     * quotaSecondNum.
     */
    public static final String COLUMN_ENABLE_NUM = "enableNum";
    public static final String COLUMN_PACKAGE_NAME = "packageName";
    public static final String COLUMN_GROUP_NAME = "groupName";
    public static final String COLUMN_TYPECODE = "typecode";
    public static final String COLUMN_TAG = "tag";
    public static final String COLUMN_XML = "xml";
    /**
     * insertReminder always sets this, so the SQLite default is not used by this class; on read it
     * goes into the record's comment field.
     */
    public static final String COLUMN_CREATE_DATE = "createDate";
    /**
     * Refreshed on every update and read back into the record's note field.
     */
    public static final String COLUMN_MODIFY_DATE = "modifyDate";


    // Database creation sql statement
    private static final String CREATE_TABLE_SQL = "CREATE TABLE " + TABLE_NAME + " ("
            + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_NAME + " TEXT, "
            + COLUMN_QUOTA_SECOND_NUM + " INTEGER, "
            + COLUMN_WARNING_MESSAGE + " TEXT, "
            + COLUMN_ENABLE_NUM + " INTEGER, "
            + COLUMN_PACKAGE_NAME + " TEXT, "
            + COLUMN_GROUP_NAME + " TEXT, "
            + COLUMN_TYPECODE + " TEXT, "
            + COLUMN_TAG + " TEXT, "
            + COLUMN_XML + " TEXT, "
            + COLUMN_CREATE_DATE + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP, "
            + COLUMN_MODIFY_DATE + " TIMESTAMP );";


    /**
     * Formats createDate and modifyDate as local time in year-month-day hour:minute:second form.
     * SimpleDateFormat keeps mutable state, so insert and update calls on one instance must not
     * overlap.
     */
    @SuppressLint("SimpleDateFormat") final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * The database file is named reminder, at version 1; onCreate runs when the file does not
     * exist yet.
     */
    public ReminderDatabase(Context context) {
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
    public long insertReminder(UsageRecord reminder) {
        // Writes one row and returns its new id, or -1 if the insert fails. Each getter fills one
        // column in order. Package name goes to name, first timestamp to quotaSecondNum, class
        // name to warningMessage and last timestamp to enableNum. App name goes to packageName,
        // app label to groupName, icon path to typecode, usage text to tag and summary to xml.
        Date now = new Date();
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(ReminderDatabase.COLUMN_NAME, reminder.getPackageName());
        values.put(ReminderDatabase.COLUMN_QUOTA_SECOND_NUM, reminder.getFirstTimeStamp());
        values.put(ReminderDatabase.COLUMN_WARNING_MESSAGE, reminder.getClassName());
        values.put(ReminderDatabase.COLUMN_ENABLE_NUM, reminder.getLastTimeStamp());
        values.put(ReminderDatabase.COLUMN_PACKAGE_NAME, reminder.getAppName());
        values.put(ReminderDatabase.COLUMN_GROUP_NAME, reminder.getAppLabel());
        values.put(ReminderDatabase.COLUMN_TYPECODE, reminder.getIconPath());
        values.put(ReminderDatabase.COLUMN_TAG, reminder.getUsageText());
        values.put(ReminderDatabase.COLUMN_XML, reminder.getSummary());
        // Both dates are formatted from the same Date, so a new row starts with equal create and
        // modify dates.
        values.put(ReminderDatabase.COLUMN_MODIFY_DATE, dateFormat.format(now));
        values.put(ReminderDatabase.COLUMN_CREATE_DATE, dateFormat.format(now));

        // idpk is assigned by AUTOINCREMENT and the record's type is not written, so the new id is
        // known only from the return value.
        long id = db.insert(ReminderDatabase.TABLE_REMINDER, null, values);
        db.close();

        return id;
    }

    public void deleteAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        // An empty where clause adds no WHERE condition, so every reminder row is removed.
        db.delete(TABLE_NAME, "", null);
        db.close();
    }


    /**
     * Deletes the row whose idpk equals reminder.getType(); the other fields play no part, and an
     * unmatched value deletes nothing.
     */
    public void deleteReminder(UsageRecord reminder) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME, COLUMN_ID + "=?",
                new String[]{String.valueOf(reminder.getType())});
        db.close();
    }

    public List<UsageRecord> getAllReminders() {
        List<UsageRecord> reminderList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // There is no ORDER BY, so rows come back in whatever order SQLite returns; an empty table
        // yields an empty list.
        String selectQuery = "SELECT * FROM " + TABLE_NAME;
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {

                // Indexes are looked up per row; each name is in the schema, so getColumnIndex
                // finds all of them.
                int indexIdPK = cursor.getColumnIndex(COLUMN_ID);
                int indexName = cursor.getColumnIndex(COLUMN_NAME);
                int indexQuotaSecondNum = cursor.getColumnIndex(COLUMN_QUOTA_SECOND_NUM);
                int indexWarningMessage = cursor.getColumnIndex(COLUMN_WARNING_MESSAGE);
                int indexEnableNum = cursor.getColumnIndex(COLUMN_ENABLE_NUM);
                int indexPackageName = cursor.getColumnIndex(COLUMN_PACKAGE_NAME);
                int indexGroupName = cursor.getColumnIndex(COLUMN_GROUP_NAME);
                int indexTypecode = cursor.getColumnIndex(COLUMN_TYPECODE);
                int indexTag = cursor.getColumnIndex(COLUMN_TAG);
                int indexXml = cursor.getColumnIndex(COLUMN_XML);
                int indexCreateDate = cursor.getColumnIndex(COLUMN_CREATE_DATE);
                int indexModifyDate = cursor.getColumnIndex(COLUMN_MODIFY_DATE);


                // Each local is named for the column it reads; the setters below decide which
                // field each value fills.
                int idPK = Integer.parseInt(cursor.getString(indexIdPK));
                String name = cursor.getString(indexName);
                // quotaSecondNum and enableNum are parsed from text, so every row must hold
                // numbers in both.
                long quotaSecondNum = Long.parseLong(cursor.getString(indexQuotaSecondNum));
                String warningMessage = cursor.getString(indexWarningMessage);
                long enableNum = Long.parseLong(cursor.getString(indexEnableNum));
                String packageName = cursor.getString(indexPackageName);
                String groupName = cursor.getString(indexGroupName);
                String typecode = cursor.getString(indexTypecode);

                String tag = cursor.getString(indexTag);
                String xml = cursor.getString(indexXml);
                String createDate = cursor.getString(indexCreateDate);
                String modifyDate = cursor.getString(indexModifyDate);


                // The setters reverse the insert mapping, with idpk going into type.
                UsageRecord reminder = new UsageRecord();
                reminder.setType(idPK);
                reminder.setPackageName(name);
                reminder.setFirstTimeStamp(quotaSecondNum);
                reminder.setClassName(warningMessage);
                reminder.setLastTimeStamp(enableNum);
                reminder.setAppName(packageName);
                reminder.setAppLabel(groupName);
                reminder.setIconPath(typecode);
                reminder.setUsageText(tag);
                reminder.setSummary(xml);
                // The two date columns land in comment and note, fields that insert and update
                // never write to the table.
                reminder.setComment(createDate);
                reminder.setNote(modifyDate);

                // Adding reminder to list
                reminderList.add(reminder);

            } while (cursor.moveToNext());
        }
        // Cursor and database are closed after the last row is read.
        cursor.close();
        db.close();

        // return reminder list
        return reminderList;
    }



    /**
     * Returns the row with that idpk, or null when none matches; each column is selected
     * explicitly.
     */
    public UsageRecord getReminder(int idpk) {
        UsageRecord reminder = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, new String[]{COLUMN_ID,
                        COLUMN_NAME, COLUMN_QUOTA_SECOND_NUM, COLUMN_WARNING_MESSAGE, COLUMN_ENABLE_NUM, COLUMN_PACKAGE_NAME, COLUMN_GROUP_NAME,
                        COLUMN_TYPECODE, COLUMN_TAG, COLUMN_XML, COLUMN_CREATE_DATE, COLUMN_MODIFY_DATE}, COLUMN_ID + "=?",
                new String[]{String.valueOf(idpk)}, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {

                int indexIdPK = cursor.getColumnIndex(COLUMN_ID);
                int indexName = cursor.getColumnIndex(COLUMN_NAME);
                int indexQuotaSecondNum = cursor.getColumnIndex(COLUMN_QUOTA_SECOND_NUM);
                int indexWarningMessage = cursor.getColumnIndex(COLUMN_WARNING_MESSAGE);
                int indexEnableNum = cursor.getColumnIndex(COLUMN_ENABLE_NUM);
                int indexPackageName = cursor.getColumnIndex(COLUMN_PACKAGE_NAME);
                int indexGroupName = cursor.getColumnIndex(COLUMN_GROUP_NAME);
                int indexTypecode = cursor.getColumnIndex(COLUMN_TYPECODE);
                int indexTag = cursor.getColumnIndex(COLUMN_TAG);
                int indexXml = cursor.getColumnIndex(COLUMN_XML);
                int indexCreateDate = cursor.getColumnIndex(COLUMN_CREATE_DATE);
                int indexModifyDate = cursor.getColumnIndex(COLUMN_MODIFY_DATE);


                int idPK = Integer.parseInt(cursor.getString(indexIdPK));
                String name = cursor.getString(indexName);
                long quotaSecondNum = Long.parseLong(cursor.getString(indexQuotaSecondNum));
                String warningMessage = cursor.getString(indexWarningMessage);
                long enableNum = Long.parseLong(cursor.getString(indexEnableNum));
                String packageName = cursor.getString(indexPackageName);
                String groupName = cursor.getString(indexGroupName);
                String typecode = cursor.getString(indexTypecode);

                String tag = cursor.getString(indexTag);
                String xml = cursor.getString(indexXml);
                String createDate = cursor.getString(indexCreateDate);
                String modifyDate = cursor.getString(indexModifyDate);


                // Passes the twelve column values to the constructor in table order, from idpk to
                // modifyDate.
                reminder = new UsageRecord(idPK, name, quotaSecondNum, warningMessage, enableNum, packageName, groupName, typecode, tag, xml,
                        createDate, modifyDate);

                cursor.close();
            } else {
                cursor.close();
            }
        }

        // The database is closed whether or not a row was found.
        db.close();

        return reminder;
    }


    /**
     * Counts by loading all rows into a cursor and reading its size, not by SQL COUNT.
     */
    public int getCount() {
        String countQuery = "SELECT * FROM " + TABLE_NAME;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        db.close();

        return count;
    }

    /**
     * Rewrites every data column for the row whose idpk equals reminder.getType(), using the same
     * getter-to-column mapping as insertReminder. Returns the number of rows changed, 0 when none
     * match.
     */
    public int updateReminder(UsageRecord reminder) {
        Date now = new Date();
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();


        values.put(ReminderDatabase.COLUMN_NAME, reminder.getPackageName());
        values.put(ReminderDatabase.COLUMN_QUOTA_SECOND_NUM, reminder.getFirstTimeStamp());
        values.put(ReminderDatabase.COLUMN_WARNING_MESSAGE, reminder.getClassName());
        values.put(ReminderDatabase.COLUMN_ENABLE_NUM, reminder.getLastTimeStamp());
        values.put(ReminderDatabase.COLUMN_PACKAGE_NAME, reminder.getAppName());
        values.put(ReminderDatabase.COLUMN_GROUP_NAME, reminder.getAppLabel());
        values.put(ReminderDatabase.COLUMN_TYPECODE, reminder.getIconPath());
        values.put(ReminderDatabase.COLUMN_TAG, reminder.getUsageText());
        values.put(ReminderDatabase.COLUMN_XML, reminder.getSummary());
        // Only modifyDate is refreshed; createDate keeps its insert-time value.
        values.put(ReminderDatabase.COLUMN_MODIFY_DATE, dateFormat.format(now));

        // updating row
        int result = db.update(ReminderDatabase.TABLE_REMINDER, values,
                ReminderDatabase.COLUMN_ID + "=?", new String[]{String.valueOf(reminder.getType())});

        db.close();

        return result;

    }

    /**
     * Runs once when the database file is first created and builds the reminder table from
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
