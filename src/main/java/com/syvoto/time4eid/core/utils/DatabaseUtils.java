package com.syvoto.time4eid.core.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.MessageFormat;

/**
 * This class provides util methods for {@link android.database.sqlite.SQLiteDatabase} objects
 *
 */
public class DatabaseUtils {

     /* CONSTANTS */
    /**
     * Database's control table name
     */
    private final static String SQLITE_CTRL_TABLE = "sqlite_master";


    /**
     * Column name corresponding to type record for {@link #SQLITE_CTRL_TABLE}
     */
    private final static String COLUMN_TYPE = "type";
    /**
     * Column name corresponding to type table name for {@link #SQLITE_CTRL_TABLE}
     */
    private final static String COLUMN_NAME = "name";

    /**
     * Checks if a given table is present in the database
     * @param db The {@link SQLiteDatabase} object to search within
     * @param tableName The name of the table to search for
     * @return true if the table is present in the database, false otherwise
     */
    public static boolean checkTableExists(SQLiteDatabase db, String tableName){

        // Starts true and is cleared unless exactly one sqlite_master row matches. The type is
        // fixed to "table", so a view or index with the same name does not count.
        boolean bFound = true;

        //define query pieces
        String[] tableFields = {COLUMN_NAME};
        // Only the column names are formatted into the SQL. The table name is bound through the
        // "?" selection argument.
        String filter = MessageFormat.format("{0}=\"table\" AND {1}=?", COLUMN_TYPE, COLUMN_NAME);

        //query control table for passed table
        Cursor c = db.query(SQLITE_CTRL_TABLE, tableFields, filter, new String[]{String.valueOf(tableName)}, null, null, null);

        //check count
        if( c.getCount() != 1) {
            bFound = false;
        }

        //close cursor and return
        c.close();
        return bFound;

    }

    /**
     * Concatenates an additional WHERE clause with a current one using the word AND
     * @param currentWhere The current WHERE clause
     * @param additionalWhere The WHERE clause to be concatenated
     * @return The current WHERE clause if the additional clause is not defined, the additional clause
     * if the current one is not defined, or a new WHERE clause otherwise
     */
    public static String concatenateWhere(String currentWhere, String additionalWhere) {

        // A null or empty current clause returns the additional clause unchanged, which may itself
        // be null or empty. An empty additional clause keeps the current one. For example, "a=1"
        // and "b=2" give "a=1 AND b=2".
        String finalWhere = currentWhere;
        //check current where
        if(currentWhere != null && !currentWhere.isEmpty()) {
            //check additional where
            if(additionalWhere != null && !additionalWhere.isEmpty()) {
                finalWhere = currentWhere + " AND " + additionalWhere;
            }
        }else {
            finalWhere = additionalWhere;
        }

        return finalWhere;

    }

    /**
     * Drops the provided table
     * @param db The {@link SQLiteDatabase} object associated
     * @param table The name of the table to drop
     */
    public static void dropTable(SQLiteDatabase db, String table) {
        // The name goes into the statement verbatim, so it must be a valid SQLite identifier.
        // There is no IF EXISTS, so a missing table makes execSQL throw SQLException.
        db.execSQL(MessageFormat.format("DROP TABLE {0}", table));
    }
    
}
