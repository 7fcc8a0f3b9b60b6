/*
 * Reads and writes error records in error_info through a DBHelper that the caller passes to each
 * method. CreateErrorDB lazily builds one helper and stores it in a static field shared by every
 * DBUtility instance. Callers then hand that helper to the other methods. Rows are inserted one
 * per error, read back as a list of ErrorDetails, updated by URL, or all deleted at once.
 */
package com.ralbedor.udaan.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralbedor.udaan.ErrorDetails;

import java.util.ArrayList;

public class DBUtility {

    /**
     * Once this is set, later CreateErrorDB calls return it and do not use their own context.
     */
    public static DBHelper DBHelper;
    public DBHelper CreateErrorDB(Context context) {
        if (DBHelper == null) {
            DBHelper = new DBHelper(context);
        }
        return DBHelper;
    }


    public long AddErrorInfoToDB(DBHelper DBHelper, ErrorDetails errorDetails)
    {
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("error_url", errorDetails.getUrl());
        values.put("error_status_code", errorDetails.getStatusCode());

        // SQLiteDatabase.insert returns the new rowid, or -1 when the insert fails instead of
        // throwing.
        long newRowId = db.insert(FeedReaderContract.ErrorInfo.TABLE_NAME, null, values);
        return newRowId;
    }

    /**
     * Returns an open cursor over both columns of every row, in no set order since no ORDER BY is
     * given; the caller must close it.
     */
    Cursor GetRowsFromErrorInfoListDB(DBHelper DBHelper)
    {
        SQLiteDatabase db = DBHelper.getReadableDatabase();

        String[] projection = {
                "error_url", "error_status_code"
        };


        // No filter: all rows are returned
        String selection = null;
        String[] selectionArgs = null;


        Cursor c = db.query(
                FeedReaderContract.ErrorInfo.TABLE_NAME,  // The table to query
                projection,                             // The array of columns to return (pass null to get all)
                selection,                              // The columns for the WHERE clause
                selectionArgs,                          // The values for the WHERE clause
                null,                                   // don't group the rows
                null,                                   // don't filter by row groups
                null
        );


        return c;
    }

    public ArrayList<ErrorDetails> GetDataList(DBHelper DBHelper) {
        Cursor cursor = GetRowsFromErrorInfoListDB(DBHelper);
        ArrayList<ErrorDetails> errorDetailsList = new ArrayList<ErrorDetails>();
        // On an empty table moveToFirst fails and isAfterLast is already true, so the loop runs
        // zero times and an empty list is returned.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            ErrorDetails errorDetails = new ErrorDetails();
            // getColumnIndex looks the column up by the same literal names used in the projection,
            // so both must stay in step.
            errorDetails.setUrl(cursor.getString(cursor.getColumnIndex("error_url")));
            errorDetails.setStatusCode(cursor.getInt(cursor.getColumnIndex("error_status_code")));

            errorDetailsList.add(errorDetails);
            System.out.println("current element ");
            cursor.moveToNext();
        }
        // Closing here releases the cursor that GetRowsFromErrorInfoListDB left open.
        cursor.close();

        return errorDetailsList;
    }
    public void ClearErrorInfoTable(DBHelper DBHelper) {


        SQLiteDatabase db = DBHelper.getWritableDatabase();
        // Removes every row but keeps the table and its schema.
        db.execSQL("delete from "+ FeedReaderContract.ErrorInfo.TABLE_NAME);
    }

    /**
     * Sets the stored status code of every row whose URL is the given one.
     */
    public void UpdateErrorDetailsTable(DBHelper DBHelper, ErrorDetails errorDetails) {


        SQLiteDatabase db = DBHelper.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("error_status_code", errorDetails.getStatusCode());
        // Binding the URL through ? matches it as an exact literal value; if no row has that URL,
        // nothing is changed and no row is added.
        db.update(FeedReaderContract.ErrorInfo.TABLE_NAME, values, "error_url = ?",
                new String[]{errorDetails.getUrl()});
    }
}
