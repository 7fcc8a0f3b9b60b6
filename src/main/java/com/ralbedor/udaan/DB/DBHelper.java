/*
 * Opens the on-device SQLite database that holds the error_info table of URLs and status codes.
 * The table is created the first time the database is opened, and it is dropped and recreated,
 * losing its rows, whenever the stored schema version differs from DATABASE_VERSION.
 */
package com.ralbedor.udaan.DB;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    private static final String TEXT_TYPE = " TEXT";
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String LONG_TYPE = " LONG";
    private static final String COMMA_SEP = ",";
    /**
     * error_url has no declared type, so SQLite keeps its values as given. The table has no key,
     * so a repeated URL becomes a separate row.
     */
    public static final String SQL_CREATE_ERRORINFO_TABLE =
            "CREATE TABLE " + FeedReaderContract.ErrorInfo.TABLE_NAME + " (" +
                    FeedReaderContract.ErrorInfo.COLUMN_ERROR_URL + COMMA_SEP +
                    FeedReaderContract.ErrorInfo.COLUMN_ERROR_STATUS_CODE + INTEGER_TYPE + " )";


    private static final String SQL_DELETE_ERRORINFO_TABLE =
            "DROP TABLE IF EXISTS " + FeedReaderContract.ErrorInfo.TABLE_NAME;



    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "ChatListReader.db";

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

    }

    public void onCreate(SQLiteDatabase db) {
        System.out.println(SQL_CREATE_ERRORINFO_TABLE);
        db.execSQL(SQL_CREATE_ERRORINFO_TABLE);

    }
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Discard the existing data and recreate the table
        db.execSQL(SQL_DELETE_ERRORINFO_TABLE);
        onCreate(db);
    }
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Without this override, SQLiteOpenHelper throws when the version goes lower; here a
        // downgrade also drops and recreates the table.
        onUpgrade(db, oldVersion, newVersion);
    }
}
