/*
 * Stores seen IP address strings in SQLite and keeps a logging flag. getInstance builds one helper
 * on the application context, and its constructor opens the writable database, which runs onCreate
 * on first use to create the ip and settings tables and seed settings. saveIP appends an address
 * only when the "log" preference is on and the address is not stored yet, and getIPs returns the
 * stored addresses in cursor order. saveLog writes the flag to default SharedPreferences and
 * getLog reads it, while deleteAll drops and rebuilds the ip table.
 */
package dk.dalridor.ipview;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHandler extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "ipview";
    private static final String TABLE_IP = "ip";
    private static final String TABLE_SETTINGS = "settings";
    private static final String KEY_ID = "id";
    private static final String KEY_IP = "ip";
    private static final String KEY_LOG = "log";
    private static final int DATABASE_VERSION = 2;
    /**
     * Shared instance, built on the first getInstance call and reused afterwards, so the context
     * passed to later calls is ignored.
     */
    private static DatabaseHandler mInstance = null;
    private SQLiteDatabase db = null;

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Opening the database here runs onCreate for a new database file, so both tables exist
        // before any other method runs.
        this.db = this.getWritableDatabase();
    }

    public static DatabaseHandler getInstance(Context ctx) {
        if (mInstance == null) {
            // The application context is cached rather than the caller's context, because the
            // singleton outlives any single Activity or Service.
            mInstance = new DatabaseHandler(ctx.getApplicationContext());
        }

        return mInstance;
    }

    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL("CREATE TABLE ip(id INTEGER PRIMARY KEY,ip TEXT)");
            // When deleteAll calls onCreate, the settings table already exists, so this statement
            // throws and the catch ends the method before initSettings adds a second row; the ip
            // table has already been recreated by then.
            db.execSQL("CREATE TABLE settings(log INTEGER)");
            // Set before initSettings because the constructor's getWritableDatabase call has not
            // returned yet, so the field would still be null when initSettings writes through it.
            this.db = db;
            this.initSettings();
        } catch (Exception e) {
            System.out.print(e.toString());
        }

    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void initSettings() {
        try {
            ContentValues values = new ContentValues();
            // Seeds the single settings row with log = 1.
            values.put(KEY_LOG, 1);
            this.db.insert(TABLE_SETTINGS, null, values);
        } catch (Exception e) {
            System.out.print(e.toString());
        }

    }

    /**
     * Writes the "log" key that saveIP and getLog read; commit writes to storage synchronously,
     * and the settings table is not touched.
     */
    public void saveLog(Boolean logenabled, Context context) {
        try {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putBoolean("log", logenabled);
            editor.commit();
        } catch (Exception e) {
            System.out.print(e.toString());
        }

    }

    public void deleteAll() {
        this.db.execSQL("DROP TABLE IF EXISTS ip");
        this.onCreate(this.db);
    }

    void saveIP(ip lastip, Context context) {
        try {
            // With the default of true, logging stays on until saveLog(false) has been called.
            boolean logEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("log", true);
            if (!logEnabled) {
                return;
            }

            ContentValues values = new ContentValues();
            if (lastip == null || "".equals(lastip.getIP())) {
                return;
            }

            Cursor cursor = this.db.rawQuery("SELECT  * FROM ip", null);
            cursor.requery();
            cursor.getCount();
            // Skip addresses that are already stored
            if (cursor.moveToFirst()) {
                do {
                    // Column 1 is ip and column 0 is id, following the CREATE TABLE order; this
                    // linear scan grows with the number of rows.
                    if (cursor.getString(1).equals(lastip.getIP())) {
                        cursor.close();
                        return;
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
            values.put(KEY_IP, lastip.getIP());
            // id is left out, so the INTEGER PRIMARY KEY column gets the next rowid.
            this.db.insert(TABLE_IP, null, values);
        } catch (Exception e) {
            System.out.print(e.toString());
        }

    }

    List<String> getIPs() {
        List<String> iplist = new ArrayList<>();

        try {
            Cursor cursor = this.db.rawQuery("SELECT  * FROM ip", null);
            cursor.requery();
            cursor.getCount();
            if (cursor.moveToFirst()) {
                do {
                    iplist.add(cursor.getString(1));
                } while (cursor.moveToNext());
            }

            cursor.close();
            return iplist;
        } catch (Exception e) {
            System.out.print(e.toString());
            // Returns whatever was collected before the failure, which may be an empty list.
            return iplist;
        }
    }

    Boolean getLogSettings() {
        try {
            Cursor cursor = this.db.rawQuery("SELECT  * FROM settings", null);
            cursor.requery();
            cursor.getCount();
            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getString(0).equals("log") && cursor.getString(1).equals(Integer.valueOf(0))) {
                        return true;
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
            return false;
        } catch (Exception e) {
            System.out.print(e.toString());
            return false;
        }
    }

    /**
     * Reads the same preference that saveIP checks and returns true on any exception, which
     * matches the default.
     */
    public Boolean getLog(Context context) {
        try {
            boolean logEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("log", true);
            return logEnabled;
        } catch (Exception e) {
            System.out.print(e.toString());
            return true;
        }
    }
}
