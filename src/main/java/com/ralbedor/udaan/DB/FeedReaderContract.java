/*
 * Names the error_info table and its two columns for DBHelper; DBUtility repeats the column names
 * as literals, so a rename must change both.
 */
package com.ralbedor.udaan.DB;

import android.provider.BaseColumns;

public final class FeedReaderContract {

    /* Inner class that defines the table contents */
    public static abstract class ErrorInfo implements BaseColumns {
        public static final String TABLE_NAME = "error_info";
        public static final String COLUMN_ERROR_URL = "error_url";
        public static final String COLUMN_ERROR_STATUS_CODE = "error_status_code";

    }
}
