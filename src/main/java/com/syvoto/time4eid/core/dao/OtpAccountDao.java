/*
 * Maps OtpAccount objects to rows of the OtpAccount table in a SQLite database and back. delete
 * and find build their filter from whichever fields of an example account are non-null.
 * getOtpAccountId and update instead match on the username, provider and otpId triple. Rows are
 * read through a fixed column list whose order must match the index reads in
 * loadOtpAccountFromCursor. find also asks the OtpServiceDao given at construction for the service
 * named in each account's description, and attaches it when exactly one matches.
 */
package com.syvoto.time4eid.core.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.syvoto.time4eid.core.enums.OtpAccountStateEnum;
import com.syvoto.time4eid.sdk.v2.enums.T4TokenBearer;
import com.syvoto.time4eid.core.models.OtpAccount;
import com.syvoto.time4eid.core.models.OtpAccountDescription;
import com.syvoto.time4eid.core.models.OtpAccountId;
import com.syvoto.time4eid.core.models.OtpService;
import com.syvoto.time4eid.core.utils.DatabaseUtils;
import com.syvoto.time4eid.sdk.v2.utils.T4Utils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class OtpAccountDao {

    private static final String TAG = OtpAccountDao.class.getName();

    public static final String TABLE_NAME = "OtpAccount";
    // colonne TABELLA OTPACCOUNT
    private static final String COLUMN_ID            = "id";
    private static final String COLUMN_USERNAME      = "username";
    private static final String COLUMN_OTP_PROVIDER  = "otpProvider";
    private static final String COLUMN_OTPID         = "otpId";
    private static final String COLUMN_OTPSTATE      = "otpState";
    private static final String COLUMN_CREATION_DATE = "creationeDate";
    private static final String COLUMN_DEVICE_ID     = "deviceId";
    private static final String COLUMN_SERVICE       = "service";
    private static final String COLUMN_CTX_NODE      = "ctxNode";
    private static final String COLUMN_LABEL         = "label";
    private static final String COLUMN_SRV_TOKEN_BEARER = "srvTokenBearer";
    private static final String COLUMN_UNIQUETOKENID = "uniqueTokenId";

    /**
     * Handle used by every query; this class never opens or closes it.
     */
    private SQLiteDatabase database;
    /**
     * Used only by find, to resolve the OtpService named in an account description.
     */
    private OtpServiceDao otpServiceDao;

    public OtpAccountDao(SQLiteDatabase database, OtpServiceDao otpServiceDao) {
        this.database       = database;
        this.otpServiceDao  = otpServiceDao;
    }

    /**
     * Escape single quotes of a value placed inside a quoted SQL string literal
     * @param value : raw value, may be null
     * @return the escaped value, or null if value is null
     */
    private static String escapeSqlValue(String value) {
        // Doubling each quote keeps the value inside the surrounding SQL literal: a'b becomes
        // a''b, which SQLite reads back as a'b.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Generate the "WHERE" clausole of sql query
     * @param otpAccount : entity to parse
     */
    private String generateWhereClause(OtpAccount otpAccount) {
        // Starts empty, so an account with no filter fields set yields an empty clause.
        // SQLiteDatabase then adds no WHERE, and delete or find act on every row. The row id and
        // the description columns are never part of the filter.
        String whereClause = "";

        if (otpAccount.getAccountId() != null) {

            OtpAccountId accountId = otpAccount.getAccountId();

            // In a MessageFormat pattern a doubled quote prints one literal quote, so this yields
            // "username"='value'. The value is escaped first, so its own quotes survive as SQL
            // escapes.
            if (accountId.getUsername() != null)
                whereClause = DatabaseUtils.concatenateWhere(whereClause, MessageFormat.format("\"{0}\"=\'\'{1}\'\'",  COLUMN_USERNAME, escapeSqlValue(accountId.getUsername())));

            if (accountId.getOtpProvider() != null)
                whereClause = DatabaseUtils.concatenateWhere(whereClause, MessageFormat.format("\"{0}\"=\'\'{1}\'\'",  COLUMN_OTP_PROVIDER, escapeSqlValue(accountId.getOtpProvider())));

            if (accountId.getOtpId() != null)
                whereClause = DatabaseUtils.concatenateWhere(whereClause, MessageFormat.format("\"{0}\"=\'\'{1}\'\'",  COLUMN_OTPID, escapeSqlValue(accountId.getOtpId())));

        }

        // The number is turned into a string before formatting because MessageFormat prints a
        // numeric argument with locale grouping: 1234567 would come out as 1,234,567, which SQLite
        // would not read as one number.
        if (otpAccount.getCreationTime()!= null)
            whereClause = DatabaseUtils.concatenateWhere(whereClause, MessageFormat.format("\"{0}\"={1}",  COLUMN_CREATION_DATE, Long.toString(otpAccount.getCreationTime())));

        // State and device id are appended after formatting, unquoted, as plain integers, for the
        // same grouping reason.
        if (otpAccount.getState() != null)
            whereClause = DatabaseUtils.concatenateWhere(whereClause, MessageFormat.format("\"{0}\"=",  COLUMN_OTPSTATE) + Integer.toString(otpAccount.getState().toInt()));

        if (otpAccount.getDeviceId()!= null)
            whereClause = DatabaseUtils.concatenateWhere(whereClause, MessageFormat.format("\"{0}\"=",  COLUMN_DEVICE_ID) + otpAccount.getDeviceId().toString());

        if (otpAccount.getUniqueTokenId()!=null)
            whereClause = DatabaseUtils.concatenateWhere(whereClause, MessageFormat.format("\"{0}\"=\'\'{1}\'\'", COLUMN_UNIQUETOKENID, escapeSqlValue(otpAccount.getUniqueTokenId())));

        return whereClause;
    }

    // *** COLUMN NAME ***

    private String[] getColumns() {
        // This order is a contract with loadOtpAccountFromCursor, which reads by index: 0
        // username, 1 provider, 2 otpId, 3 creation date, 4 state, 5 id, 6 device id, 7 to 10
        // description fields, 11 unique token id. Reordering here without changing those reads
        // would shift every value.
        String[] returnValue = {COLUMN_USERNAME, COLUMN_OTP_PROVIDER, COLUMN_OTPID, COLUMN_CREATION_DATE, COLUMN_OTPSTATE, COLUMN_ID, COLUMN_DEVICE_ID, COLUMN_SERVICE, COLUMN_CTX_NODE, COLUMN_LABEL, COLUMN_SRV_TOKEN_BEARER, COLUMN_UNIQUETOKENID};
        return returnValue;
    }

    /**
     * Load an istance of Entity OtpAccount from database cursor
     */
    private OtpAccount loadOtpAccountFromCursor(Cursor cursor) {

        OtpAccount result = new OtpAccount();
        OtpAccountId accountId = new OtpAccountId();

        accountId.setUsername(cursor.getString(0));
        accountId.setOtpProvider(cursor.getString(1));
        accountId.setOtpId(cursor.getString(2));

        result.setCreationTime(cursor.getLong(3));
        result.setState(OtpAccountStateEnum.fromInt(cursor.getInt(4)));
        result.setId(cursor.getInt(5));
        result.setDeviceId(cursor.getInt(6));

        String      serviceName         = cursor.getString(7);
        String      ctxNode             = cursor.getString(8);
        String      label               = cursor.getString(9);
        Integer     srvTokenBearerInt   = cursor.getInt(10);

        if (T4Utils.isNotBlank(serviceName)
                || T4Utils.isNotBlank(ctxNode)
                || T4Utils.isNotBlank(label)
                || srvTokenBearerInt != null) {

            // The description is attached to the account id rather than to the account, and find
            // reads it from there to look up the service.
            OtpAccountDescription otpAccountDescription = new OtpAccountDescription();

            otpAccountDescription.setCtxNode(ctxNode);
            otpAccountDescription.setServiceName(serviceName);
            otpAccountDescription.setLabel(label);

            if (srvTokenBearerInt != null)
                otpAccountDescription.setSrvTokenBearer(T4TokenBearer.fromInt(srvTokenBearerInt));

            accountId.setOtpAccountDescription(otpAccountDescription);
        }

        result.setAccountId(accountId);
        result.setUniqueTokenId(cursor.getString(11));
        return result;
    }

    // *** PUBLIC METHODS ***

    public boolean delete(OtpAccount account) {
        //noinspection UnnecessaryLocalVariable
        String whereClause = generateWhereClause(account);
        // Reports true when at least one row was removed, so a filter matching several accounts
        // deletes all of them and still returns true.
        int rowsAffected = database.delete(TABLE_NAME, whereClause, null);
        return rowsAffected > 0;
    }

    public List<OtpAccount> find(OtpAccount otpAccount) {
        List<OtpAccount> returnValue = new ArrayList<OtpAccount>();

        //noinspection UnnecessaryLocalVariable
        String[] columns = getColumns();
        //noinspection UnnecessaryLocalVariable
        String whereClause = generateWhereClause(otpAccount);

        // No selection arguments are passed; every value is already inlined in whereClause.
        Cursor cursor = database.query(TABLE_NAME, columns, whereClause, null, null,null, null);

        // The do-while below reads a row before it tests, so an empty result must return here
        // rather than read from a cursor that has no row.
        if (cursor.getCount() == 0) {
            cursor.close();
            return returnValue;
        }

        cursor.moveToFirst();

        do {

            OtpAccount currentOtpAccount = loadOtpAccountFromCursor(cursor);
            OtpAccountDescription otpAccountDescription = currentOtpAccount.getAccountId().getOtpAccountDescription();

            // The lookup needs both a non-blank service name and a non-blank ctx node; otherwise
            // the account is returned without an OtpService.
            if (otpAccountDescription != null
                    && T4Utils.isNotBlank(otpAccountDescription.getServiceName())
                    && T4Utils.isNotBlank(otpAccountDescription.getCtxNode())) {

                OtpService otpService = new OtpService();

                otpService.setService(otpAccountDescription.getServiceName());
                otpService.setCtxNode(otpAccountDescription.getCtxNode());

                // One extra query runs for each account that qualifies.
                List<OtpService> otpServiceList = otpServiceDao.find(otpService);

                // Zero or several matches leave the service unset rather than picking one.
                if (otpServiceList.size() == 1) {
                    otpAccountDescription.setService(otpServiceList.get(0));
                }
            }

            returnValue.add(currentOtpAccount);

        } while (cursor.moveToNext());

        cursor.close();
        return returnValue;
    }

    /**
     * Returns the row id for the exact username, provider and otpId triple. It returns null when
     * no row matches and also when more than one does, so duplicates look the same as absence.
     */
    public Integer getOtpAccountId(OtpAccountId otpAccountId) {

        //noinspection UnnecessaryLocalVariable
        String[] columns = {COLUMN_ID};
        //noinspection UnnecessaryLocalVariable
        String whereClause = MessageFormat.format("\"{0}\"=\'\'{1}\'\' AND \"{2}\"=\'\'{3}\'\' AND \"{4}\"=\'\'{5}\'\'", COLUMN_USERNAME, escapeSqlValue(otpAccountId.getUsername()), COLUMN_OTP_PROVIDER, escapeSqlValue(otpAccountId.getOtpProvider()), COLUMN_OTPID, escapeSqlValue(otpAccountId.getOtpId()));

        // A null key field is escaped to null, which MessageFormat prints as the text null inside
        // quotes. It therefore matches a stored string 'null', not a SQL NULL.
        Cursor cursor = database.query(TABLE_NAME, columns, whereClause, null, null,null, null);

        if (cursor.getCount() != 1) {
            cursor.close();
            return null;
        }

        cursor.moveToFirst();
        Integer returnValue = cursor.getInt(0);

        cursor.close();
        return returnValue;
    }

    /**
     * Account id and state must be non-null, since their getters are dereferenced. The id column
     * is not supplied and is left to the database. Returns false only when SQLiteDatabase.insert
     * reports -1.
     */
    public boolean insert(OtpAccount otpAccount) {
        ContentValues insertValues = new ContentValues();
        insertValues.put(COLUMN_USERNAME,       otpAccount.getAccountId().getUsername());
        insertValues.put(COLUMN_OTP_PROVIDER,   otpAccount.getAccountId().getOtpProvider());
        insertValues.put(COLUMN_CREATION_DATE,  otpAccount.getCreationTime());
        insertValues.put(COLUMN_OTPSTATE,       otpAccount.getState().toInt());
        insertValues.put(COLUMN_DEVICE_ID,      otpAccount.getDeviceId());
        insertValues.put(COLUMN_OTPID,          otpAccount.getAccountId().getOtpId());
        insertValues.put(COLUMN_UNIQUETOKENID,  otpAccount.getUniqueTokenId());

        OtpAccountDescription otpAccountDescription = otpAccount.getAccountId().getOtpAccountDescription();

        // Description columns are written only when present, and the label only when non-blank;
        // otherwise that column is left out of the insert.
        if (otpAccountDescription != null) {
            if (otpAccountDescription.getServiceName() != null)
                insertValues.put(COLUMN_SERVICE, otpAccountDescription.getServiceName());
            if (otpAccountDescription.getCtxNode() != null)
                insertValues.put(COLUMN_CTX_NODE, otpAccountDescription.getCtxNode());
            if (T4Utils.isNotBlank(otpAccountDescription.getLabel()))
                insertValues.put(COLUMN_LABEL, otpAccountDescription.getLabel());
            if (otpAccountDescription.getSrvTokenBearer() != null)
                insertValues.put(COLUMN_SRV_TOKEN_BEARER, otpAccountDescription.getSrvTokenBearer().toInt());
        }

        long rowId = database.insert(TABLE_NAME, null, insertValues);
        return rowId != -1;
    }

    /**
     * Rewrites the row with the same username, provider and otpId as the given account. Because
     * the match uses the account's own values, these three key fields cannot be changed through
     * update.
     */
    public boolean update(OtpAccount otpAccount)
    {
        OtpAccountId otpAccountId = otpAccount.getAccountId();

        // A null account id is logged and rejected here; a null state would still fail at
        // getState().toInt() below.
        if (otpAccountId == null) {
            Log.e(TAG, "otpAccountId  is empty");
            return false;
        }

        ContentValues updateValues = new ContentValues();
        updateValues.put(COLUMN_USERNAME,       otpAccount.getAccountId().getUsername());
        updateValues.put(COLUMN_OTP_PROVIDER,   otpAccount.getAccountId().getOtpProvider());
        updateValues.put(COLUMN_CREATION_DATE,  otpAccount.getCreationTime());
        updateValues.put(COLUMN_OTPSTATE,       otpAccount.getState().toInt());
        updateValues.put(COLUMN_DEVICE_ID,      otpAccount.getDeviceId());
        updateValues.put(COLUMN_OTPID,          otpAccount.getAccountId().getOtpId());
        updateValues.put(COLUMN_UNIQUETOKENID,  otpAccount.getUniqueTokenId());

        OtpAccountDescription otpAccountDescription = otpAccount.getAccountId().getOtpAccountDescription();

        // Null description fields, and a blank label, are left out of the values, so the stored
        // column keeps its old content instead of being cleared.
        if (otpAccountDescription != null) {
            if (otpAccountDescription.getServiceName()      != null)
                updateValues.put(COLUMN_SERVICE,            otpAccountDescription.getServiceName());
            if (otpAccountDescription.getCtxNode()          != null)
                updateValues.put(COLUMN_CTX_NODE,           otpAccountDescription.getCtxNode());
            if (T4Utils.isNotBlank(otpAccountDescription.getLabel()))
                updateValues.put(COLUMN_LABEL,              otpAccountDescription.getLabel());
            if (otpAccountDescription.getSrvTokenBearer()   != null)
                updateValues.put(COLUMN_SRV_TOKEN_BEARER,   otpAccountDescription.getSrvTokenBearer().toInt());
        }

        String whereClause = MessageFormat.format("\"{0}\"=\'\'{1}\'\' AND \"{2}\"=\'\'{3}\'\' AND \"{4}\"=\'\'{5}\'\'", COLUMN_USERNAME, escapeSqlValue(otpAccount.getAccountId().getUsername()), COLUMN_OTP_PROVIDER, escapeSqlValue(otpAccount.getAccountId().getOtpProvider()), COLUMN_OTPID, escapeSqlValue(otpAccount.getAccountId().getOtpId()));

        int rowsAffected =  database.update(TABLE_NAME, updateValues, whereClause, null);
        // True when at least one row matched the key triple.
        return rowsAffected > 0;
    }
}
