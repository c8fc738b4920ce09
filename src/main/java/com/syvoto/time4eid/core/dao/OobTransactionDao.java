/*
 * Stores out-of-band transactions for each user in Realm, converting between persisted
 * OobTransactionRealm objects and plain OobTransaction values. A transaction is identified by the
 * pair of transactionId and userId. Queries run outside a write transaction, and every change runs
 * between beginTransaction and commitTransaction on the Realm passed in by the caller. Status is
 * stored as an int; when listing, status 0 is treated as new and values above 0 as completed.
 */
package com.syvoto.time4eid.core.dao;

import com.syvoto.time4eid.core.enums.OobTransactionStatus;
import com.syvoto.time4eid.core.models.OobTransaction;
import com.syvoto.time4eid.core.models.OobTransactionRealm;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Iterator;

public class OobTransactionDao
{
    /**
     * Always returns true, also when nothing matched. deleteAllFromRealm removes the matches from the
     * Realm, so it has to run inside the write transaction.
     */
    public static boolean delete( final String transactionId, final String userId, Realm realm ) {

        RealmResults<OobTransactionRealm> rows = findInternal( transactionId, userId, realm );
        realm.beginTransaction();
        rows.deleteAllFromRealm();
        realm.commitTransaction();
        return true;
    }

    /**
     * Removes all of the user's transactions in one write transaction and returns true even when
     * the user had none.
     */
    public static boolean deleteAll(final String userId, Realm realm) {
        RealmResults<OobTransactionRealm> rows = findAllInternal( userId, realm );
        realm.beginTransaction();
        rows.deleteAllFromRealm();
        realm.commitTransaction();
        return true;
    }



    /**
     * Returns a value only when exactly one row matches. No match and duplicate rows both give
     * null, so callers cannot tell the two cases apart.
     */
    public static OobTransaction find( final String transactionId, final String userId, Realm realm ) {

        RealmResults<OobTransactionRealm> rows = findInternal( transactionId, userId, realm );
        if ( !rows.isEmpty() && rows.size() <= 1)
            return realmToObj( rows.first() );
        return null;
    }

    /**
     * Builds the list in two blocks: rows with status 0 first, then rows with status above 0, each
     * sorted newest first by time. For example, times 5 (new), 9 (completed) and 7 (new) give the
     * order 7, 5, 9. Rows with a negative status appear in neither block.
     */
    public static ArrayList<OobTransaction> findAll(final String userId, Realm realm) {

        ArrayList<OobTransaction> tnxs = new ArrayList<>();
        String[] fieldName = {"time"};
        Sort[] sort = {Sort.DESCENDING};
        RealmResults<OobTransactionRealm> newRows = findAllNewSortedInternal(userId, realm, fieldName, sort);
        RealmResults<OobTransactionRealm> completedRows = findAllCompletedSortedInternal(userId, realm, fieldName, sort);
        if ( newRows.isEmpty() && completedRows.isEmpty() ) return tnxs;
        for ( Iterator<OobTransactionRealm> i = newRows.iterator(); i.hasNext();)
            tnxs.add( realmToObj( i.next() ) );

        for ( Iterator<OobTransactionRealm> i = completedRows.iterator(); i.hasNext();)
            tnxs.add( realmToObj( i.next() ) );
        return tnxs;
    }

    /**
     * greaterThan 0 excludes both new rows and any negative status.
     */
    private static RealmResults<OobTransactionRealm> findAllCompletedSortedInternal( final String userId, Realm realm
            , String[] fieldName, Sort[] order) {

        return realm.where(OobTransactionRealm.class).greaterThan("status", 0)
                .equalTo("userId", userId)
                .findAll().sort(fieldName, order);
    }

    private static RealmResults<OobTransactionRealm> findAllInternal( final String userId, Realm realm ) {

        return realm.where(OobTransactionRealm.class)
                .equalTo("userId", userId)
                .findAll();
    }

    private static RealmResults<OobTransactionRealm> findAllNewSortedInternal( final String userId, Realm realm
            , String fieldName[], Sort[] order) {

        return realm.where(OobTransactionRealm.class).equalTo("status", Integer.valueOf(0))
                .equalTo("userId", userId)
                .findAll().sort(fieldName, order);
    }


    /**
     * Uses the same filter as findAllInternal but sorts the results, with no split by status.
     */
    private static RealmResults<OobTransactionRealm> findAllSortedInternal( final String userId, Realm realm
            , String fieldName[], Sort[] order) {

        return realm.where(OobTransactionRealm.class)
                .equalTo("userId", userId)
                .findAll().sort(fieldName, order);
    }


    /**
     * Both conditions must match, so the same transactionId under another user is a separate row.
     */
    private static RealmResults<OobTransactionRealm> findInternal( final String transactionId, final String userId, Realm realm ) {

        return realm.where(OobTransactionRealm.class).equalTo("transactionId", transactionId)
                .equalTo("userId", userId)
                .findAll();
    }


    /**
     * Returns false and writes nothing when more than one row shares the id pair. Otherwise it
     * creates or updates the row and returns true.
     */
    public static boolean insertOrUpdate(OobTransaction tnx, Realm realm) {
        OobTransactionRealm oobTnx;
        RealmResults<OobTransactionRealm> rows = findInternal( tnx.getTransactionId(), tnx.getUserId(), realm );
        realm.beginTransaction();
        if (rows.isEmpty()) {

            // A new row always starts as NEW, whatever status the incoming transaction carries.
            // The ids are written only here and are not changed by later updates.
            oobTnx = realm.createObject( OobTransactionRealm.class );
            oobTnx.setTransactionId( tnx.getTransactionId() );
            oobTnx.setUserId( tnx.getUserId() );
            oobTnx.setStatus( OobTransactionStatus.NEW.toInt() );
        } else if ( rows.size() != 1 ) {
            // cancelTransaction discards the open write so the Realm is not left inside a
            // transaction.
            realm.cancelTransaction();
            return false;
        } else {
            oobTnx = rows.first();
            // An incoming NEW status leaves the stored status unchanged, so updating with NEW
            // never moves a completed row back to new.
            if ( tnx.getStatus() != OobTransactionStatus.NEW )
                oobTnx.setStatus(tnx.getStatus().toInt());
        }
        // Null strings are stored as empty strings, so reads through realmToObj return "" rather
        // than null for these fields.
        oobTnx.setOtpId(tnx.getOtpId() != null ? tnx.getOtpId() : "");
        oobTnx.setOtpProvider(tnx.getOtpProvider() != null ? tnx.getOtpProvider() : "");
        oobTnx.setUniqueTokenIdentifier(tnx.getUniqueTokenIdentifier() != null ? tnx.getUniqueTokenIdentifier() : "");
        oobTnx.setTitle(tnx.getTitle() != null ? tnx.getTitle() : "");
        oobTnx.setSender(tnx.getSender() != null ? tnx.getSender() : "");
        oobTnx.setContentType(tnx.getContentType() != null ? tnx.getContentType() : "");
        oobTnx.setContent(tnx.getContent() != null ? tnx.getContent() : "");
        oobTnx.setDigest(tnx.getDigest() != null ? tnx.getDigest() : "");
        oobTnx.setParam(tnx.getParam() != null ? tnx.getParam() : "");
        oobTnx.setService(tnx.getService() != null ? tnx.getService() : "");
        oobTnx.setCtxNode(tnx.getCtxNode() != null ? tnx.getCtxNode() : "");
        // Non-string fields are copied as given, with no null substitution.
        oobTnx.setTime( tnx.getTime() );
        oobTnx.setHideHeader(tnx.getHideHeader());
        oobTnx.setExpiryDate(tnx.getExpiryDate());
        oobTnx.setAuthType(tnx.getAuthType());
        oobTnx.setTokenType(tnx.getTokenType());
        oobTnx.setBase64(tnx.getBase64());
        oobTnx.setTokenSelect(tnx.getTokenSelect());
        oobTnx.setSelectConfirm(tnx.getSelectConfirm());
        realm.commitTransaction();
        return true;
    }



    /**
     * Copies each stored field into a new OobTransaction and maps the int status back through
     * OobTransactionStatus.fromInt, so callers get a plain object rather than the Realm row
     * itself.
     */
    private static OobTransaction realmToObj(OobTransactionRealm oobTransactionRealm) {

        OobTransaction tnx = new OobTransaction();
        tnx.setUserId( oobTransactionRealm.getUserId() );
        tnx.setTransactionId( oobTransactionRealm.getTransactionId() );
        tnx.setOtpId( oobTransactionRealm.getOtpId() );
        tnx.setOtpProvider( oobTransactionRealm.getOtpProvider() );
        tnx.setUniqueTokenIdentifier(oobTransactionRealm.getUniqueTokenIdentifier());
        tnx.setTitle( oobTransactionRealm.getTitle() );
        tnx.setSender( oobTransactionRealm.getSender() );
        tnx.setContentType( oobTransactionRealm.getContentType() );
        tnx.setContent( oobTransactionRealm.getContent() );
        tnx.setDigest( oobTransactionRealm.getDigest() );
        tnx.setParam( oobTransactionRealm.getParam() );
        tnx.setTime( oobTransactionRealm.getTime() );
        tnx.setStatus( OobTransactionStatus.fromInt( oobTransactionRealm.getStatus() ));
        tnx.setHideHeader(oobTransactionRealm.isHideHeader());
        tnx.setExpiryDate(oobTransactionRealm.getExpiryDate());
        tnx.setAuthType(oobTransactionRealm.getAuthType());
        tnx.setTokenType(oobTransactionRealm.getTokenType());
        tnx.setBase64(oobTransactionRealm.isBase64());
        tnx.setService(oobTransactionRealm.getService());
        tnx.setTokenSelect(oobTransactionRealm.getTokenSelect());
        tnx.setSelectConfirm(oobTransactionRealm.getSelectConfirm());
        tnx.setCtxNode(oobTransactionRealm.getCtxNode());
        return tnx;
    }

}
