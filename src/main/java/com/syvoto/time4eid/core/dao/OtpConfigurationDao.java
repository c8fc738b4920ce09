/*
 * Stores OtpConfiguration objects in the OtpConfiguration table, each row tied to an account
 * through its accountId column. OTP length, time step, type and the maximum PIN tries each get
 * their own column. The three boolean switches, pin protection, algorithm and fixed-moving-factor
 * switch are packed into one integer flags column by insert and update, and unpacked by
 * loadOtpConfiguratinFromCursor. find and delete filter on whichever column-backed fields of an
 * example object are non-null; update matches on id.
 */
package com.syvoto.time4eid.core.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.syvoto.time4eid.core.enums.OtpLengthEnum;
import com.syvoto.time4eid.core.enums.OtpPinProtection;
import com.syvoto.time4eid.core.enums.OtpTypeEnum;
import com.syvoto.time4eid.core.enums.TokenAlgorithm;
import com.syvoto.time4eid.core.models.OtpConfiguration;
import com.syvoto.time4eid.core.utils.DatabaseUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class OtpConfigurationDao {

    private static final String TAG = OtpConfigurationDao.class.getName();

    // *** COSTANTS ***
    public static final String TABLE_NAME                               = "OtpConfiguration";
    // colonne TABELLA OtpConfiguration
    private static final String COLUMN_ID                               = "id";
    private static final String COLUMN_ACCOUNTID                        = "accountId";
    private static final String COLUMN_OTPLENGTH                        = "otpLenght";
    private static final String COLUMN_OTPTIMESTEP                      = "otpTimeStep";
    private static final String COLUMN_OTPTYPE                          = "otpType";
    private static final String COLUMN_MAX_TRY_PIN_COUNT                = "maxTryPinCount";
    private static final String COLUMN_FLAGS                            = "flags";

    /**
     * Layout of the flags column: bits 0 to 2 hold these three switches, bits 6 to 8 the
     * algorithm, and bit 9 the fixed moving factor. Pin protection is ORed in from its own toInt
     * value.
     */
    private static final int FLAG_ENABLE_DEVICE_ID                      = 1;
    private static final int FLAG_ENABLE_RAW_OTP                        = 1 << 1;
    private static final int FLAG_DISABLE_WRONG_PIN_NOTIFICATION        = 1 << 2;

    //3 bit algorithm << 6
    private static final int FLAG_FIXED_MOVING_FACTOR                   = 1 << 9;

    // *** VARIABLES ***
    private SQLiteDatabase database;

    public OtpConfigurationDao(SQLiteDatabase database) {
        this.database       = database;
    }

    /**
     * Generate the "WHERE" clausole of sql query
     * @param otpAccountConfiguration : entity to parse
     */
    private String generateWhereClause(OtpConfiguration otpAccountConfiguration) {
        // An object with no filter fields set yields an empty clause, which SQLiteDatabase treats
        // as no WHERE, so find and delete then cover every row. The flags column cannot be
        // filtered on.
        String whereClause = "";

        // Numbers are appended after formatting so that MessageFormat's locale grouping cannot
        // turn an id such as 1234 into 1,234.
        if (otpAccountConfiguration.getId() != null)
            whereClause = DatabaseUtils.concatenateWhere(whereClause, MessageFormat.format("\"{0}\"=", COLUMN_ID) + otpAccountConfiguration.getId().toString());

        if (otpAccountConfiguration.getOtpAccountId() != null)
            whereClause = DatabaseUtils.concatenateWhere(whereClause,
                    MessageFormat.format("\"{0}\"=", COLUMN_ACCOUNTID) + otpAccountConfiguration.getOtpAccountId().toString());

        if (otpAccountConfiguration.getOtpLength() != null)
            whereClause = DatabaseUtils.concatenateWhere(whereClause,
                    MessageFormat.format("\"{0}\"=", COLUMN_OTPLENGTH) + Integer.toString(otpAccountConfiguration.getOtpLength().toInt()));

        if (otpAccountConfiguration.getOtpTimeStep() != null)
            whereClause = DatabaseUtils.concatenateWhere(whereClause,
                    MessageFormat.format("\"{0}\"=", COLUMN_OTPTIMESTEP) + otpAccountConfiguration.getOtpTimeStep().toString());

        if (otpAccountConfiguration.getMaxTryPinCount() != null)
            whereClause = DatabaseUtils.concatenateWhere(whereClause,
                    MessageFormat.format("\"{0}\"=", COLUMN_MAX_TRY_PIN_COUNT) + otpAccountConfiguration.getMaxTryPinCount().toString());

        if (otpAccountConfiguration.getOtpType() != null)
            whereClause = DatabaseUtils.concatenateWhere(whereClause,
                    MessageFormat.format("\"{0}\"=", COLUMN_OTPTYPE) + Integer.toString(otpAccountConfiguration.getOtpType().toInt()));

        return whereClause;
    }

    // *** COLUMN NAME ***

    private String[] getColumns() {
        // The order must match the index reads in loadOtpConfiguratinFromCursor: 0 id, 1 account
        // id, 2 length, 3 time step, 4 max PIN tries, 5 type, 6 flags.
        String[] returnValue = {COLUMN_ID, COLUMN_ACCOUNTID, COLUMN_OTPLENGTH, COLUMN_OTPTIMESTEP, COLUMN_MAX_TRY_PIN_COUNT, COLUMN_OTPTYPE, COLUMN_FLAGS};
        return returnValue;
    }

    /**
     * Load an istance of Entity OtpConfiguration from database cursor
     */
    private OtpConfiguration loadOtpConfiguratinFromCursor(Cursor cursor) {

        OtpConfiguration result = new OtpConfiguration();
        result.setId(cursor.getInt(0));
        result.setOtpAccountId(cursor.getInt(1));
        result.setOtpLength(OtpLengthEnum.fromInt(cursor.getInt(2)));
        result.setOtpTimeStep(cursor.getInt(3));
        result.setMaxTryPinCount(cursor.getInt(4));
        result.setOtpType(OtpTypeEnum.fromInt(cursor.getInt(5)));

        int flags = cursor.getInt(6);

        result.setEnableDeviceId((flags & FLAG_ENABLE_DEVICE_ID) != 0);
        result.setEnableRawOtp((flags & FLAG_ENABLE_RAW_OTP) != 0);
        result.setDisableWrongPinNotification((flags & FLAG_DISABLE_WRONG_PIN_NOTIFICATION) != 0);

        // The whole flags word is handed to OtpPinProtection.fromInt, which has to pick out its
        // own bits.
        result.setPinProtection(OtpPinProtection.fromInt(flags));
        // For example, flags 645 gives 645 >> 6 = 10, and 10 & 7 = 2, so algorithm 2. The mask
        // keeps bit 9, the fixed moving factor, out of the algorithm value.
        result.setAlgorithm(TokenAlgorithm.fromInt( (flags >> 6) & 0x7));
        result.setFixedMovingFactor((flags & FLAG_FIXED_MOVING_FACTOR) != 0);

        return result;
    }

    // *** PUBLIC METHODS ***

    public boolean delete(OtpConfiguration OtpConfiguration) {
        //noinspection UnnecessaryLocalVariable
        String whereClause = generateWhereClause(OtpConfiguration);
        int rowsAffected = database.delete(TABLE_NAME, whereClause, null);
        return rowsAffected > 0;
    }

    public List<OtpConfiguration> find(OtpConfiguration OtpConfiguration) {
        List<OtpConfiguration> returnValue = new ArrayList<OtpConfiguration>();

        //noinspection UnnecessaryLocalVariable
        String[] columns = getColumns();
        //noinspection UnnecessaryLocalVariable
        String whereClause = generateWhereClause(OtpConfiguration);

        Cursor cursor = database.query(TABLE_NAME, columns, whereClause, null, null,null, null);

        if (cursor.getCount() == 0) {
            cursor.close();
            return returnValue;
        }

        cursor.moveToFirst();

        do {
            OtpConfiguration value = loadOtpConfiguratinFromCursor(cursor);

            returnValue.add(value);

        } while (cursor.moveToNext());

        cursor.close();
        return returnValue;
    }

    /**
     * Besides the account id checked here, length, type, pin protection and algorithm must be
     * non-null, because their toInt values are taken unconditionally.
     */
    public boolean insert(OtpConfiguration otpAccountConfiguration) {

        Integer accountId = otpAccountConfiguration.getOtpAccountId();

        if (accountId == null) {
            Log.e(TAG, "Cannot insert OtpConfiguration: otpAccountId is null");
            return false;
        }

        ContentValues insertValues = new ContentValues();
        insertValues.put(COLUMN_ACCOUNTID,              otpAccountConfiguration.getOtpAccountId());
        insertValues.put(COLUMN_OTPLENGTH,              otpAccountConfiguration.getOtpLength().toInt());
        insertValues.put(COLUMN_OTPTIMESTEP,            otpAccountConfiguration.getOtpTimeStep());
        insertValues.put(COLUMN_MAX_TRY_PIN_COUNT,      otpAccountConfiguration.getMaxTryPinCount());
        insertValues.put(COLUMN_OTPTYPE,                otpAccountConfiguration.getOtpType().toInt());

        // For example: device id on, raw OTP off, wrong-PIN notification disabled, pin protection
        // 0, algorithm 2, fixed moving factor on. That packs to 1 | 4 | 2 << 6 (128) | 512 = 645.
        int flags = 0;
        flags |= otpAccountConfiguration.getEnableDeviceId() ? FLAG_ENABLE_DEVICE_ID : 0;
        flags |= otpAccountConfiguration.getEnableRawOtp() ? FLAG_ENABLE_RAW_OTP : 0;
        flags |= otpAccountConfiguration.getDisableWrongPinNotification() ? FLAG_DISABLE_WRONG_PIN_NOTIFICATION : 0;

        // Pin protection is ORed in unshifted, so any bit it sets is also seen by the boolean
        // masks and the algorithm field when the row is read back.
        flags |= otpAccountConfiguration.getPinProtection().toInt();
        // The algorithm value must fit in 3 bits (0 to 7). A value of 8 would shift to 512, bit 9,
        // and read back as the fixed moving factor.
        flags |= otpAccountConfiguration.getAlgorithm().toInt() << 6;
        flags |= otpAccountConfiguration.isFixedMovingFactor() ? FLAG_FIXED_MOVING_FACTOR : 0;

        insertValues.put(COLUMN_FLAGS,                  flags);

        long rowId = database.insert(TABLE_NAME, null, insertValues);
        return rowId != -1;
    }

    /**
     * Matches on id and rewrites every column, the account id included. The flags packing here
     * must stay identical to insert so that loading decodes both alike.
     */
    public boolean update(OtpConfiguration otpAccountConfiguration)
    {
        if (otpAccountConfiguration.getId() == null) {
            Log.e(TAG, "ID of object OtpConfiguration is not defined");
            return false;
        }

        ContentValues updateValues = new ContentValues();
        updateValues.put(COLUMN_ACCOUNTID,              otpAccountConfiguration.getOtpAccountId());
        updateValues.put(COLUMN_OTPLENGTH,              otpAccountConfiguration.getOtpLength().toInt());
        updateValues.put(COLUMN_OTPTIMESTEP,            otpAccountConfiguration.getOtpTimeStep());
        updateValues.put(COLUMN_MAX_TRY_PIN_COUNT,      otpAccountConfiguration.getMaxTryPinCount());
        updateValues.put(COLUMN_OTPTYPE,                otpAccountConfiguration.getOtpType().toInt());

        int flags = 0;
        flags |= otpAccountConfiguration.getEnableDeviceId() ? FLAG_ENABLE_DEVICE_ID : 0;
        flags |= otpAccountConfiguration.getEnableRawOtp() ? FLAG_ENABLE_RAW_OTP : 0;
        flags |= otpAccountConfiguration.getDisableWrongPinNotification() ? FLAG_DISABLE_WRONG_PIN_NOTIFICATION : 0;

        flags |= otpAccountConfiguration.getPinProtection().toInt();
        flags |= otpAccountConfiguration.getAlgorithm().toInt() << 6;
        flags |= otpAccountConfiguration.isFixedMovingFactor() ? FLAG_FIXED_MOVING_FACTOR : 0;

        updateValues.put(COLUMN_FLAGS,                  flags);

        String whereClause = MessageFormat.format("\"{0}\"=", COLUMN_ID) + otpAccountConfiguration.getId().toString();

        int rowsAffected =  database.update(TABLE_NAME, updateValues, whereClause, null);
        return rowsAffected > 0;
    }
}
