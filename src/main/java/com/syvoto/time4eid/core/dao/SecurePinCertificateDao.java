/*
 * Stores certificate values keyed by ctxNode in a Realm database, using static methods that work
 * on a Realm instance supplied by the caller, which this class never opens or closes. All lookups
 * go through findInternal or findAllInternal, which return live RealmResults. The write methods
 * fetch their results first and then wrap the change in one transaction, committing it or, in
 * insertOrUpdate, cancelling it.
 */
package com.syvoto.time4eid.core.dao;

import com.syvoto.time4eid.core.models.SecurePinCertificateRealm;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.HashMap;

/**
 * DAO to access the Realm Database table storing the SPIN certificate values associated with their
 * ctx_node.
 * 
 */
public class SecurePinCertificateDao {

  public SecurePinCertificateDao() {

  }

  /**
   * Returns true whether or not any record matched ctxNode.
   */
  public static boolean delete(String ctxNode, Realm realmOnHeap) {
    RealmResults<SecurePinCertificateRealm> found;

    found = findInternal(ctxNode, realmOnHeap);
    // Writes need an open transaction. The results fetched before it are live and are removed from
    // the Realm by deleteAllFromRealm.
    realmOnHeap.beginTransaction();
    found.deleteAllFromRealm();
    realmOnHeap.commitTransaction();

    return true;
  }

  /**
   * Removes every certificate record in a single transaction and always returns true, even when
   * the table is empty.
   */
  public static boolean deleteAll(Realm realmOnHeap) {
    RealmResults<SecurePinCertificateRealm> found;

    found = findAllInternal(realmOnHeap);
    realmOnHeap.beginTransaction();
    found.deleteAllFromRealm();
    realmOnHeap.commitTransaction();

    return true;
  }


  /**
   * The condition holds only when exactly one record matches, so zero matches or duplicate ctxNode
   * records both yield null.
   */
  public static String find(String ctxNode, Realm realmOnHeap) {
    RealmResults<SecurePinCertificateRealm> found;

    found = findInternal(ctxNode, realmOnHeap);
    if (!found.isEmpty() && found.size() <= 1) {
      return found.first().getCertValue();
    } else {
      return null;
    }
  }

  /**
   * With several records sharing a ctxNode, the one iterated last overwrites the earlier ones in
   * the map; an empty table gives an empty map.
   */
  public static HashMap<String, String> findAll(Realm realmOnHeap) {
    RealmResults<SecurePinCertificateRealm> found;
    HashMap<String, String> results;

    results = new HashMap<String, String>();
    found = findAllInternal(realmOnHeap);
    if (!found.isEmpty()) {
      for (SecurePinCertificateRealm v : found) {
        results.put(v.getCtxNode(), v.getCertValue());
      }
    }
    return results;
  }

  private static RealmResults<SecurePinCertificateRealm> findAllInternal(Realm realmOnHeap) {
    RealmResults<SecurePinCertificateRealm> results =
        realmOnHeap.where(SecurePinCertificateRealm.class).findAll();
    return results;
  }

  /**
   * Matches records whose "ctxNode" field equals the argument.
   */
  private static RealmResults<SecurePinCertificateRealm> findInternal(String ctxNode,
      Realm realmOnHeap) {
    RealmResults<SecurePinCertificateRealm> results =
        (RealmResults<SecurePinCertificateRealm>) (realmOnHeap
            .where(SecurePinCertificateRealm.class).equalTo("ctxNode", ctxNode)
            .findAll());
    return results;
  }

  /**
   * With one match the value is replaced; with two or more the transaction is cancelled and false
   * is returned, so nothing is written.
   */
  public static boolean insertOrUpdate(String ctxNode, String certValue, Realm realmOnHeap) {
    RealmResults<SecurePinCertificateRealm> found;

    found = findInternal(ctxNode, realmOnHeap);

    realmOnHeap.beginTransaction();
    if (found.isEmpty()) { // insert
      SecurePinCertificateRealm newRecord = realmOnHeap.createObject(SecurePinCertificateRealm.class);
      newRecord.setCtxNode(ctxNode);
      newRecord.setCertValue(certValue);
    } else if (found.size() == 1) { // update (only one record)
      found.first().setCertValue(certValue);
    } else { // not updating because there is more than one record
      realmOnHeap.cancelTransaction();
      return false;
    }
    realmOnHeap.commitTransaction();
    return true;
  }

}
