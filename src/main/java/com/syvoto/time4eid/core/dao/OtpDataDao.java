/*
 * Persists OtpData objects in the OtpData table: a ciphered seed stored as a blob, with the
 * account id, wrong-PIN count, moving factor and seed length that belong to it. find and delete
 * filter on whichever numeric fields of an example object are non-null; the seed blob is never
 * part of the filter. update matches on id and rewrites the other five columns.
 */
package com.syvoto.time4eid.core.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.syvoto.time4eid.core.models.OtpData;
import com.syvoto.time4eid.core.utils.DatabaseUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class OtpDataDao {

    private static final String TAG = OtpDataDao.class.getName();

    // *** CONSTANTS ***
    public static final String TABLE_NAME           = "OtpData";

    // colonne TABELLA OtpData
    private static final String COLUMN_ID               = "id";
    private static final String COLUMN_CIPHERED_SEED    = "cipheredSeed";
    private static final String COLUMN_ACCOUNT_ID       = "accountId";
    private static final String COLUMN_WRONG_PIN_COUNT  = "wrongPinCount";
    private static final String COLUMN_MOVING_FACTOR    = "movingFactor";
    private static final String COLUMN_SEED_LENGTH        = "seedLength";

    // *** VARIABLES ***
    private SQLiteDatabase database;

    public OtpDataDao(SQLiteDatabase database) {
        this.database       = database;


    }

    /**
     * Generate the "WHERE" clausole of sql query
     * @param otpData : entity to parse
     */
    private String generateWhereClause(OtpData otpData) {
        // With no filter fields set the clause stays empty, SQLiteDatabase adds no WHERE, and find
        // or delete then cover every row.
        String whereClause = "";

        // Numbers are appended after formatting, so MessageFormat's locale grouping cannot turn
        // 1234 into 1,234.
        if (otpData.getId() != null)
            whereClause = DatabaseUtils.concatenateWhere(whereClause, MessageFormat.format("\"{0}\"=", COLUMN_ID) + otpData.getId().toString());

        if (otpData.getOtpAccountId() != null)
            whereClause = DatabaseUtils.concatenateWhere(whereClause, MessageFormat.format("\"{0}\"=", COLUMN_ACCOUNT_ID) + otpData.getOtpAccountId().toString());

        if (otpData.getWrongPinCount()!= null)
            whereClause = DatabaseUtils.concatenateWhere(whereClause, MessageFormat.format("\"{0}\"=",  COLUMN_WRONG_PIN_COUNT) + otpData.getWrongPinCount().toString());

        if (otpData.getMovingFactor() != null)
            whereClause = DatabaseUtils.concatenateWhere(whereClause, MessageFormat.format("\"{0}\"=",  COLUMN_MOVING_FACTOR) + otpData.getMovingFactor().toString());

        if (otpData.getSeedLength() != null)
            whereClause = DatabaseUtils.concatenateWhere(whereClause, MessageFormat.format("\"{0}\"=", COLUMN_SEED_LENGTH) + otpData.getSeedLength().toString());

        return whereClause;
    }

    // *** COLUMN NAME ***

    private String[] getColumns() {
        // The order must match the index reads in loadOtpDataFromCursor: 0 id, 1 seed blob, 2
        // account id, 3 wrong-PIN count, 4 moving factor, 5 seed length.
        String[] returnValue = {COLUMN_ID, COLUMN_CIPHERED_SEED, COLUMN_ACCOUNT_ID, COLUMN_WRONG_PIN_COUNT, COLUMN_MOVING_FACTOR, COLUMN_SEED_LENGTH};
        return returnValue;
    }

    /**
     * Load an istance of Entity OtpData from database cursor
     */
    private OtpData loadOtpDataFromCursor(Cursor cursor) {

        OtpData result = new OtpData();
        result.setId(cursor.getInt(0));
        result.setCipheredSeed(cursor.getBlob(1));
        result.setOtpAccountId(cursor.getInt(2));
        result.setWrongPinCount(cursor.getInt(3));
        // The moving factor is the one column read as a 64-bit long.
        result.setMovingFactor(cursor.getLong(4));
        result.setSeedLength(cursor.getInt(5));

        return result;
    }

    // *** PUBLIC METHODS ***

    public boolean delete(OtpData otpDataEntityWhere) {
        //noinspection UnnecessaryLocalVariable
        String whereClause = generateWhereClause(otpDataEntityWhere);
        int rowsAffected = database.delete(TABLE_NAME, whereClause, null);
        return rowsAffected > 0;
    }


    public List<OtpData> find(OtpData otpDataWhere) {
        List<OtpData> returnValue = new ArrayList<OtpData>();

        //noinspection UnnecessaryLocalVariable
        String[] columns = getColumns();
        //noinspection UnnecessaryLocalVariable
        String whereClause = generateWhereClause(otpDataWhere);

        Cursor cursor = database.query(TABLE_NAME, columns, whereClause, null, null,null, null);

        if (cursor.getCount() == 0) {
            cursor.close();
            return returnValue;
        }

        cursor.moveToFirst();

        do {
            returnValue.add(loadOtpDataFromCursor(cursor));

        } while (cursor.moveToNext());

        cursor.close();
        return returnValue;
    }

    /**
     * The id is not supplied and is left to the database. Returns false only when
     * SQLiteDatabase.insert reports -1.
     */
    public boolean insert(OtpData otpData) {
        ContentValues insertValues = new ContentValues();
        insertValues.put(COLUMN_ACCOUNT_ID,         otpData.getOtpAccountId());
        insertValues.put(COLUMN_CIPHERED_SEED,      otpData.getCipheredSeed());
        insertValues.put(COLUMN_WRONG_PIN_COUNT,    otpData.getWrongPinCount());
        insertValues.put(COLUMN_MOVING_FACTOR,      otpData.getMovingFactor());
        insertValues.put(COLUMN_SEED_LENGTH,        otpData.getSeedLength());

        long rowId = database.insert(TABLE_NAME, null, insertValues);
        return rowId != -1;
    }

    /**
     * Every column except id is written from the object, so a caller changing only the counter or
     * moving factor must pass the full object as loaded, seed included.
     */
    public boolean update(OtpData otpDataToUpdate)
    {
        if (otpDataToUpdate.getId() == null) {
            Log.e(TAG, "ID of object OtpData is not defined");
            return false;
        }

        ContentValues updateValues = new ContentValues();

        updateValues.put(COLUMN_ACCOUNT_ID,         otpDataToUpdate.getOtpAccountId());
        updateValues.put(COLUMN_CIPHERED_SEED,      otpDataToUpdate.getCipheredSeed());
        updateValues.put(COLUMN_WRONG_PIN_COUNT,    otpDataToUpdate.getWrongPinCount());
        updateValues.put(COLUMN_MOVING_FACTOR,      otpDataToUpdate.getMovingFactor());
        updateValues.put(COLUMN_SEED_LENGTH,        otpDataToUpdate.getSeedLength());

        // Only the row with this id is touched; the return value is true when that row existed.
        String whereClause = MessageFormat.format("\"{0}\"=", COLUMN_ID) + otpDataToUpdate.getId().toString();

        int rowsAffected =  database.update(TABLE_NAME, updateValues, whereClause, null);
        return rowsAffected > 0;
    }
}
