/*
 * SQLite cache of event JSON bodies, each stored with its URL and insert time, used by the event
 * request manager. getEvents reads back the newest rows by timestamp, deleteEvents removes one row
 * by id, and deleteExpiredData trims the table to the newest EVENT_MAX_LIMIT rows. Each write
 * method loops until it gets a writable database and an open transaction, retrying every 10 ms on
 * SQLException. The read methods log any error and return what they have, an empty list or a count
 * of 0.
 */
package net.vallara.ads.event;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.adserver.model.EventDao;
import net.vallara.ads.common.utils.AcbLog;

public class EventDBHelper extends SQLiteOpenHelper {
    // If you change the database schema, you must increment the database version.
    private static final int DB_VERSION = 1;
    private static final String DB_FILE_NAME = "AcbEvent.db";
    /**
     * Maximum rows returned by one getEvents call, and so the most cached events re-sent in one
     * round.
     */
    private static final int CONNECTION_UPLOAD_EVENT_MAX_LIMIT = 60;
    /**
     * Rows kept by deleteExpiredData. Inserts do not check it, so the table can grow past it until
     * the next trim.
     */
    private int EVENT_MAX_LIMIT = 20;//  default value，上层提供接口设置
    private static final String TABLE_EVENTS = "TABLE_APEVENTS";
    private static final String TABLE_EVENTS_LOG_DEBUG = "TABLE_EVENTS_LOG_DEBUG";
    private static final String COLUMN_EVENT_ID = "EVENT_ID";
    private static final String COLUMN_URL = "URL";
    private static final String COLUMN_EVENT_JSON = "EVENT_JSON";
    private static final String COLUMN_TIMESTAMP = "TIMESTAMP";
    private static final String COLUMN_NEED_TO_REUPLOAD = "COLUMN_NEED_TO_REUPLOAD";
    private final Context context;

    /**
     * The database file is opened lazily on the first getReadableDatabase or getWritableDatabase
     * call, which is also when onCreate runs.
     */
    public EventDBHelper(Context context) {
        super(context, DB_FILE_NAME, null, DB_VERSION);
        this.context = context;
    }

    public void setMaxCacheCount(int cacheLimit) {
        EVENT_MAX_LIMIT = cacheLimit;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // The id auto-increments, TIMESTAMP holds milliseconds from System.currentTimeMillis, and
        // EVENT_JSON holds the request body.
        String CREATE_EVENTS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_EVENTS +
                " (" +
                COLUMN_EVENT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COLUMN_URL + " TEXT, " +
                COLUMN_EVENT_JSON + " TEXT, " +
                COLUMN_TIMESTAMP + " LONG, " +
                COLUMN_NEED_TO_REUPLOAD + "INTEGER DEFAULT 0, " +
                " CONSTRAINT " + COLUMN_EVENT_ID + "_unique UNIQUE (" + COLUMN_EVENT_ID + ")" + ")";
        sqLiteDatabase.execSQL(CREATE_EVENTS_TABLE);
        createIndex(sqLiteDatabase);

        // Checked only when the database file is first created, because onCreate runs once per
        // file. Changing the debuggable flag later does not add or remove this table.
        if (isDebugging(context)) {
            // Debuggable apps also create a separate debug table.
            String CREATE_EVENTS_DEBUG_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_EVENTS_LOG_DEBUG +
                    " (" +
                    COLUMN_EVENT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_URL + " TEXT, " +
                    COLUMN_EVENT_JSON + " TEXT, " +
                    COLUMN_TIMESTAMP + " LONG, " +
                    COLUMN_NEED_TO_REUPLOAD + "INTEGER DEFAULT 0, " +
                    " CONSTRAINT " + COLUMN_EVENT_ID + "_unique UNIQUE (" + COLUMN_EVENT_ID + ")" + ")";
            sqLiteDatabase.execSQL(CREATE_EVENTS_DEBUG_TABLE);
            createIndex(sqLiteDatabase);
        }
    }

    /**
     * With DB_VERSION 1 this never runs. Raising the version without adding steps here leaves
     * existing tables unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    /**
     * True when the FLAG_DEBUGGABLE bit is set in the app's ApplicationInfo flags.
     */
    public boolean isDebugging(Context context) {
        boolean debuggable = ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        return debuggable;
    }

    public void insertEvent(String url, String json) {

        SQLiteDatabase db = null;
        try {
            // Blocks the calling thread until the database opens. An interrupt during the 10 ms
            // sleep is printed and the loop keeps going.
            while (true) {
                try {
                    db = getWritableDatabase();
                    db.beginTransaction();
                    break;
                } catch (SQLException e) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }
            SQLiteStatement sqLiteStatement = db.compileStatement("INSERT INTO " + TABLE_EVENTS + "(" + COLUMN_URL + "," + COLUMN_EVENT_JSON + "," + COLUMN_TIMESTAMP + ") VALUES (?,?,?)");
            // If binding or executing fails, the error is logged and the transaction is still
            // committed, with no row added.
            try {
                sqLiteStatement.bindString(1, url);
                sqLiteStatement.bindString(2, json);
                sqLiteStatement.bindLong(3, System.currentTimeMillis());
                sqLiteStatement.executeInsert();
                sqLiteStatement.clearBindings();
            } catch (Exception e) {
                AcbLog.e("insertEvent err:" + e.getMessage() + " json:" + json);
            } finally {
                if (sqLiteStatement != null) {
                    sqLiteStatement.close();
                }
            }
            // The commit is reached only when no exception escapes; otherwise endTransaction in
            // the finally block rolls back.
            db.setTransactionSuccessful();
        } finally {
            if (null != db) {
                db.endTransaction();
            }
        }
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public List<EventDao> getEvents() {
        Cursor cursor = null;
        List<EventDao> returnList = new ArrayList<>();
        try {
            // Newest first. With 75 rows, the 60 newest come back and the 15 oldest wait for a
            // later round after trimming.
            String sql = "SELECT " + COLUMN_EVENT_ID + "," + COLUMN_EVENT_JSON + "," + COLUMN_TIMESTAMP +
                    " FROM " + TABLE_EVENTS + " ORDER BY " + COLUMN_TIMESTAMP + " DESC "
                    + " LIMIT " + CONNECTION_UPLOAD_EVENT_MAX_LIMIT;
            cursor = getReadableDatabase().rawQuery(sql, null);
            while (cursor.moveToNext()) {
                // The column indexes are looked up by name, so the order of columns in the SELECT
                // does not matter.
                returnList.add(new EventDao(cursor.getInt(cursor.getColumnIndex(COLUMN_EVENT_ID)), cursor.getString(cursor.getColumnIndex(COLUMN_EVENT_JSON)), cursor.getLong(cursor.getColumnIndex(COLUMN_TIMESTAMP))));
            }
        } catch (Exception e) {
            AcbLog.e("EventDBHelper.err:" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return returnList;
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public void deleteEvents(EventDao eventDao) {
        if (eventDao == null) {
            return;
        }
        SQLiteDatabase db = null;
        // delete Events which have been successfully uploaded
        try {
            while (true) {
                try {
                    db = getWritableDatabase();
                    db.beginTransaction();
                    break;
                } catch (SQLException e) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }
            // Deletes by the row's id; an id no longer in the table deletes nothing and raises no
            // error.
            db.execSQL("DELETE FROM " + TABLE_EVENTS + " WHERE EVENT_ID=" + eventDao.getColumn_event_id());
            db.setTransactionSuccessful();
        } catch (Exception e) {
            AcbLog.e("EventDBHelper.ignore:" + e);
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
    }

    /**
     * Empties the events table in one transaction, using the same open-and-retry loop as the other
     * writes.
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public void deleteAllEvents() {
        SQLiteDatabase db = null;
        try {
            while (true) {
                try {
                    db = getWritableDatabase();
                    db.beginTransaction();
                    break;
                } catch (SQLException e) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }
            db.execSQL("DELETE FROM " + TABLE_EVENTS);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            AcbLog.e("EventDBHelper.ignore:" + e);
        } finally {
            if (db != null) {
                db.endTransaction();
            }
        }
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public void deleteExpiredData() {
        Cursor cursor = null;
        int count = 0;
        try {
            // Counts the rows to decide whether trimming is needed; on error count stays 0 and
            // nothing is deleted.
            cursor = getReadableDatabase().rawQuery("SELECT COUNT(" + COLUMN_EVENT_ID + ") FROM " + TABLE_EVENTS, null);
            while (cursor.moveToNext()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            AcbLog.e("EventDBHelper.err:" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // keep only the newest EVENT_MAX_LIMIT rows, delete the older ones
        if (count > EVENT_MAX_LIMIT) {
            StringBuilder sql = new StringBuilder();
            // The subquery lists ids newest first, skips EVENT_MAX_LIMIT rows and takes up to
            // count of the rest. For example, 25 rows and a limit of 20 select the 5 oldest ids,
            // which are then deleted.
            sql.append("DELETE FROM " + TABLE_EVENTS).append(" WHERE EVENT_ID IN (SELECT EVENT_ID FROM " + TABLE_EVENTS + " ORDER BY " + COLUMN_TIMESTAMP + " DESC").append(" LIMIT ( ").append("+" + count).append(") OFFSET " + EVENT_MAX_LIMIT + " ) ");

            try {
                // A single statement run without an explicit transaction; a failure is logged and
                // the table is left as it was.
                getWritableDatabase().execSQL(sql.toString());
            } catch (Exception e) {
                AcbLog.e("EventDBHelper.ignore:" + e);
                e.printStackTrace();
            }
        }
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public int getEventCount() {
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = getReadableDatabase().rawQuery("SELECT COUNT(" + COLUMN_EVENT_ID + ") FROM " + TABLE_EVENTS, null);
            while (cursor.moveToNext()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            AcbLog.e("EventDBHelper.err:" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Indexes EVENT_ID on the events table; IF NOT EXISTS turns a repeat call into a no-op.
     */
    private void createIndex(SQLiteDatabase db) {
        db.execSQL("CREATE INDEX IF NOT EXISTS " + TABLE_EVENTS + "_" + COLUMN_EVENT_ID + "_index ON " + TABLE_EVENTS + "(" + COLUMN_EVENT_ID
                + ");");
    }

}
