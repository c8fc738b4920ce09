/*
 * Wraps a recognition record stored in Realm and provides static helpers to download, look up,
 * list and delete recognitions by ticket, along with instance operations that read its fields,
 * cancel it, fetch notes, change its status and submit it. A download runs on an AsyncTask. Its
 * background step opens its own Realm and calls getRecognitionInfo. When the reply carries no
 * template data, it also fetches the CA template and CA info that are missing locally, then stores
 * the recognition in a transaction. The UI-thread step then re-reads the record through the shared
 * Realm. Submission runs as a second AsyncTask that sends the data, uploads binaries, calls
 * completeRecognition and only then marks the record Submitted. Two static fields are shared by
 * all instances: a status-update callback fired by setStatus, and a counter of milliseconds spent
 * in download post-processing.
 */
package com.syvoto.time4eid.virtualrao;

import android.os.AsyncTask;
import android.util.Log;

import com.syvoto.time4eid.sdk.v2.T4ID;
import com.syvoto.time4eid.sdk.v2.interfaces.T4ResponseCallback;
import com.syvoto.time4eid.sdk.v2.models.T4Bitmap;
import com.syvoto.time4eid.sdk.v2.models.T4Config;
import com.syvoto.time4eid.sdk.v2.models.T4Response;
import com.syvoto.time4eid.sdk.v2.utils.T4Command;
import com.syvoto.time4eid.sdk.v2.utils.T4Utils;
import com.syvoto.time4eid.virtualrao.database.RCAInfo;
import com.syvoto.time4eid.virtualrao.database.RCATemplate;
import com.syvoto.time4eid.virtualrao.database.RRecognition;
import com.syvoto.time4eid.virtualrao.database.RRecognitionItem;
import com.syvoto.time4eid.virtualrao.enums.VRInfoType;
import com.syvoto.time4eid.virtualrao.enums.VRProductType;
import com.syvoto.time4eid.virtualrao.enums.VRRecStatus;
import com.syvoto.time4eid.virtualrao.enums.VRRecognitionMode;
import com.syvoto.time4eid.virtualrao.interfaces.VRRecognitionDownloadCB;
import com.syvoto.time4eid.virtualrao.interfaces.VRRecognitionUpdateCB;
import com.syvoto.time4eid.virtualrao.interfaces.VRSubmitCompletionCB;
import com.syvoto.time4eid.virtualrao.interfaces.VRSubmitUpdateCB;
import com.syvoto.time4eid.virtualrao.utils.VRBinaryUpload;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmList;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.exceptions.RealmPrimaryKeyConstraintException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a Virtual RAO recognition stored in the local database.
 */
public class VRRecognition {

    /**
     * The single process-wide listener, replaced by setRecognitionStatusUpdateCallback. setStatus
     * calls it with code 0 and the ticket after each call that really changes the status; a null
     * value silences it.
     */
    private static VRRecognitionUpdateCB gRecognitionUpdateCB;
    /**
     * A running total, in milliseconds, of the time backgroundDownload spends after its first
     * server reply. Nothing in this class resets it; it only adds to it.
     */
    public static long tDatabase;

    /**
     * The managed Realm record this wrapper delegates to. Every getter reads it live, so the
     * wrapper reflects later writes to the same record.
     */
    private RRecognition mRecognition;
    /**
     * The Realm that owns the wrapped record, taken from the record when the wrapper is built.
     */
    private Realm mRealm;
    /**
     * A CA icon decoded lazily by getIcon. It stays null while the CA has no icon bytes, so in
     * that case every call tries to decode again.
     */
    private T4Bitmap mIcon;

    /**
     * Keeps a reference to the record, not a copy; the icon is decoded only on first request.
     */
    public VRRecognition(RRecognition recognition) {
        mRecognition = recognition;
        mIcon = null;
        mRealm = mRecognition.getRealm();
    }

    //================================================================================
    // Static (internal)
    //================================================================================

    private static T4Response backgroundDownload(final String ticket, String sessionKey) {
        // Runs in doInBackground, so it opens its own Realm instead of using the caller's. Each
        // return path below closes this instance.
        final Realm privateRealm = Realm.getDefaultInstance();
        // deep is true only when the local database holds no recognition at all, for any user. For
        // example, the first download after a fresh install sends "deep": true, and later
        // downloads send false.
        final boolean deep = privateRealm.where(RRecognition.class).count() == 0;
        // The device language is sent with every request below and is also stored with the new
        // recognition.
        String language = Locale.getDefault().getLanguage();
        T4Response resp;
        JSONObject params;
        try {
            params = new JSONObject();
            params.put("sessionKey", sessionKey);
            params.put("ticket", ticket);
            params.put("language", language);
            params.put("deep", deep);
        }
        catch (JSONException e) {
            // A JSONException while building the request is reported as -102 with no network call
            // made.
            privateRealm.close();
            return new T4Response(-102, e.getMessage());
        }
        String endPoint = T4Command.VRAO_ENDPOINT;
        // A blocking call with a timeout argument of 60 * 1000. An error response is handed back
        // to the caller unchanged.
        resp = T4Command.callApiForJsonResponseInternal(endPoint, "getRecognitionInfo", params, null, 60 * 1000, false);
        if (resp.hasError()) {
            privateRealm.close();
            return resp;
        }
        // Timing starts here, so tDatabase also counts any getCaTemplate or getCaInfo requests
        // made further down, not only local parsing and storage.
        long tStart = System.currentTimeMillis();
        try {
            final JSONObject jsonResponse = new JSONObject(resp.getResponse());
            // org.json isNull is true both for a missing key and for an explicit null. In either
            // case the method aborts with -103 before anything is stored.
            if (jsonResponse.isNull("caTemplate")) {
                privateRealm.close();
                return new T4Response(-103,"caTemplate info is always mandatory");
            }
            JSONObject jsonCaTmpl = jsonResponse.getJSONObject("caTemplate");
            // Template and CA lookups happen only when the reply omits the template data. When
            // data is present, this whole block is skipped and the reply goes straight to storage.
            if (jsonCaTmpl.isNull("data")) {
                // The template is not included: do we have it in the database?
                String templateId = jsonCaTmpl.getString("templateId");
                // Templates are matched locally by templateId alone, so a stored template with the
                // same id is reused without a download.
                RCATemplate aTemplate = privateRealm.where(RCATemplate.class)
                                                            .equalTo("templateId", templateId) // String
                                                            .findFirst();
                if (aTemplate == null) {
                    // we must download the template first
                    JSONObject jsonTemplReq = new JSONObject();
                    // The template request repeats the session, ticket and language, and adds
                    // templateId and templateKey from the first reply.
                    jsonTemplReq.put("sessionKey", sessionKey);
                    jsonTemplReq.put("ticket", ticket);
                    jsonTemplReq.put("language", language);
                    jsonTemplReq.put("templateId", templateId);
                    jsonTemplReq.put("templateKey", jsonCaTmpl.getString("templateKey"));
                    resp = T4Command.callApiForJsonResponseInternal(endPoint, "getCaTemplate", jsonTemplReq, null, 60 * 1000, false);
                    if (resp.hasError()) {
                        privateRealm.close();
                        return resp;
                    }

                    JSONObject jsonTemplResp = new JSONObject(resp.getResponse());
                    final JSONObject jTresp = jsonTemplResp;
                    // The template is written in its own committed transaction, so the lookup
                    // below and the CA transaction can see and link to it.
                    privateRealm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // Parse errors are only logged; a missing object is detected by the lookup below
                            try {
                                RCATemplate.objectForJSON(realm, jTresp);
                            } catch (JSONException jex) {
                                jex.printStackTrace();
                            }
                        }
                    });
                    // Re-querying after the commit is how a parse failure is detected, since the
                    // exception inside the transaction was only logged. A missing template yields
                    // -103.
                    aTemplate = privateRealm.where(RCATemplate.class).equalTo("templateId", templateId).findFirst();
                    if (aTemplate == null) {
                        privateRealm.close();
                        return new T4Response(-103, "Error parsing template");
                    }
                 }
                // Look up the CA, downloading it if it is not in the database
                final RCATemplate finalTemplate = aTemplate;
                // The reply must contain a "ca" object. Without it getJSONObject throws, and the
                // outer handler returns 22018.
                JSONObject jCaInfo = jsonResponse.getJSONObject("ca");
                String aCaName = jCaInfo.getString("officeName");
                // CAs are keyed locally by officeName only. A stored CA with the same officeName
                // is reused even if its nodeId or providerName differ.
                RCAInfo caInfo = privateRealm.where(RCAInfo.class)
                                                            .equalTo("officeName", aCaName) // String
                                                            .findFirst();
                if (caInfo == null) {
                    // We must download the CA info first
                    JSONObject jsonCAreq = new JSONObject();
                    jsonCAreq.put("sessionKey", sessionKey);
                    // The CA request takes nodeId and providerName from the first reply's "ca"
                    // object, plus the office name.
                    jsonCAreq.put("nodeId", jCaInfo.getInt("nodeId"));
                    jsonCAreq.put("providerName", jCaInfo.getString("providerName"));
                    jsonCAreq.put("officeName", aCaName);
                    jsonCAreq.put("language", language);
                    resp = T4Command.callApiForJsonResponseInternal(endPoint, "getCaInfo", jsonCAreq, null, 60 * 1000, false);
                    if (resp.hasError()) {
                        privateRealm.close();
                        return resp;
                    }
                    JSONObject jsonCAresp = new JSONObject(resp.getResponse());
                    final JSONObject jCAresp = jsonCAresp;
                    privateRealm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // Parse errors are only logged; a missing object is detected by the lookup below
                            try {
                                // The new CA is created with a list that contains just the
                                // template resolved above.
                                RCAInfo.objectForJSON(realm, jCAresp, new RealmList<>(finalTemplate));
                            } catch (JSONException jex) {
                                jex.printStackTrace();
                            }
                        }
                    });
                    // As with the template, a CA that cannot be found after the commit means
                    // parsing failed, and the method returns -103.
                    caInfo = privateRealm.where(RCAInfo.class).equalTo("officeName", aCaName).findFirst();
                    if (caInfo == null) {
                        privateRealm.close();
                        return new T4Response(-103, "Error parsing CA Info");
                    }
                }
            }   // end of template post processing

            final String finalLang = language;
            // Stores the recognition only if no record exists yet for this ticket, so an existing
            // local record is never overwritten by a repeated download.
            privateRealm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    try {
                        RRecognition rec = RRecognition.objectForTicket(ticket, realm);
                        if (rec != null)
                            return;
                        // Create the Recognition from the JSON response
                        rec = RRecognition.objectForJSON(realm, jsonResponse, finalLang, ticket);
                    }
                    catch (JSONException jex) {
                        // A parse error here is only logged. The transaction still commits, and
                        // the absence of the record is caught by the check after the Realm is
                        // closed.
                        jex.printStackTrace();
                    }
                }
            });
            long tEnd = System.currentTimeMillis();
            // Adds this run's elapsed milliseconds to the shared total. For example, a start at
            // 1000 and an end at 1250 adds 250.
            tDatabase += (tEnd - tStart);
        }
        catch (JSONException jex) {
            if (privateRealm.isInTransaction())
                privateRealm.cancelTransaction();
            privateRealm.close();
            return new T4Response(22018, jex.getMessage());
        }
        catch (RealmPrimaryKeyConstraintException pkex) {
            if (privateRealm.isInTransaction())
                privateRealm.cancelTransaction();
            privateRealm.close();
            return new T4Response(-4007, pkex.getMessage());
        }
        // The writes are committed, so this worker's Realm is closed before the result is checked
        // through the shared Realm.
        privateRealm.close();
        // verify to have the item in the DB of the caller
        RRecognition item = RRecognition.objectForTicket(ticket, T4ID.getRealm());
        privateRealm.close();
        // On success it returns the last server response. That is the getCaInfo reply if that
        // request ran, otherwise the getCaTemplate reply if it ran, otherwise the
        // getRecognitionInfo reply.
        return item != null ? resp : new T4Response(768, "Internal realm error: not retrieving object saved for ticket: " + ticket);
    }

    /**
     * Returns false when no record exists for the ticket, or when any media file could not be
     * deleted. In the second case the record itself is still deleted.
     */
    public static boolean deleteRecognition(String ticket) {
        // Both exits pair T4ID.getRealm() with T4ID.releaseRealm on the same instance.
        Realm mainRealm = T4ID.getRealm();
        // First retrieve the Recognition Items and delete the media files if any
        RRecognition rec = RRecognition.objectForTicket(ticket, mainRealm);
        if (rec == null) {
            T4ID.releaseRealm(mainRealm);
            return false;
        }
        // File paths are read from the items before the record is removed, because they are
        // unreachable once it is gone.
        RealmList<RRecognitionItem> items = rec.getRecognitionItems();
        boolean allDeleted = true;
        for (int i = 0; i < items.size(); i++) {
            // A null entry in the list is skipped rather than dereferenced.
            RRecognitionItem item = items.get(i);
            // Only items whose template info type is 1 or 2 and that have a value name a file,
            // resolved against the app data directory.
            if (item != null
                        && ((item.getTemplateDataItem().getInfoType() == 1
                                || item.getTemplateDataItem().getInfoType() == 2))
                        && item.getValue() != null ) {
                // Each value is resolved against the app data directory. For example, a value
                // "media/a.jpg" becomes <dataDir>/media/a.jpg.
                String appDir = T4ID.getApplicationContext().getApplicationInfo().dataDir;
                File f = new File(appDir, item.getValue());
                // delete() comes first in the expression so every file is attempted even after an
                // earlier failure. File.delete also returns false for a file that does not exist,
                // which makes the result false.
                allDeleted = f.delete() && allDeleted;
            }
        }
        // Now delete the Recognition object
        final String rTicket = ticket;
        // The transaction looks the record up again by ticket because it may run in a background
        // Realm, where the record fetched above cannot be used.
        Realm.Transaction aTrans = new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RRecognition r = RRecognition.objectForTicket(rTicket, realm);
                if (r != null)
                    r.deleteFromRealm();
            }
        };
        // On the main thread the delete is committed asynchronously, so it may finish after this
        // method has returned. On other threads it completes before the return.
        if (T4Utils.isMainThread())
            mainRealm.executeTransactionAsync(aTrans);
        else
            mainRealm.executeTransaction(aTrans);
        T4ID.releaseRealm(mainRealm);
        return allDeleted;
    }

    /**
     * If the ticket is already stored, the callback runs at once and synchronously with code 0 and
     * the local record, and no network request is made.
     */
    public static void downloadRecognitionAsync(final String ticket, final VRRecognitionDownloadCB downloadCB) {
        // First of all ensure that there is no Recognition in the database
        final VRRecognition localRecognitionAlreadyPresent = VRRecognition.getLocalRecognitionForTicket(ticket);
        if (localRecognitionAlreadyPresent != null) {
            downloadCB.callback(new T4Response(0), localRecognitionAlreadyPresent);
            return;
        }

        // onPreExecute and onPostExecute run on the UI thread, and doInBackground runs on a worker
        // thread. The callback therefore always reaches the caller on the UI thread.
        new AsyncTask<Void, Void, T4Response>() {

            private String mSessionKey;

            @Override
            public void onPreExecute() {
                super.onPreExecute();
                // The session key is read on the UI thread before the background work starts, and
                // is passed in explicitly.
                mSessionKey = T4Config.getSessionKey();
            }

            @Override
            public T4Response doInBackground(Void... params) {
                return VRRecognition.backgroundDownload(ticket, mSessionKey);
            }

            @Override
            public void onPostExecute(T4Response t4Response) {
                super.onPostExecute(t4Response);
                // A download error is passed on with a null recognition.
                if (t4Response.hasError()) {
                    downloadCB.callback(t4Response, null);
                    return;
                }
                // The RRecognition should be there
                Realm mainRealm = T4ID.getRealm();
                // The lookup also filters by the logged-in user, so a record stored for a
                // different user is not returned here.
                RealmResults<RRecognition> recognitions = mainRealm.where(RRecognition.class)
                                                                        .equalTo("ticket", ticket)
                                                                        .equalTo("user", T4Config.getLoggedUser())
                                                                        .findAllAsync();
                // An async query can still be loading, and its size is then 0. So an empty result
                // here may only mean that the query is not loaded yet, and the listener waits for
                // the load.
                if (recognitions.size() == 0) {
                    recognitions.addChangeListener(new RealmChangeListener<RealmResults<RRecognition>>() {
                        @Override
                        public void onChange(RealmResults<RRecognition> element) {
                            // Change events fired before loading completes are ignored.
                            if (!element.isLoaded())
                                return;
                            // Removing the listener on the first loaded event ensures the callback
                            // fires exactly once.
                            element.removeChangeListener(this);
                            // If the query is still empty once loaded, the stored record was not
                            // found for this user and ticket, and the callback gets 768.
                            if (element.isEmpty())
                                downloadCB.callback(new T4Response(768, "Internal realm error: not retrieving object saved for ticket: " + ticket), null);
                            else
                                downloadCB.callback(new T4Response(0), new VRRecognition(element.first()));
                        }
                    });
                } else {
                    downloadCB.callback(new T4Response(0), new VRRecognition(recognitions.first()));
                }
            }
        }.execute();
    }

    /**
     * Returns null when the ticket is not stored. Otherwise it returns a wrapper bound to the
     * shared Realm.
     */
    public static VRRecognition getLocalRecognitionForTicket(String ticket) {
        RRecognition r = RRecognition.objectForTicket(ticket, T4ID.getRealm());
        if (r == null)
            return null;
        return new VRRecognition(r);
    }

    /**
     * Returns null, not an empty list, when no user is logged in.
     */
    public static List<VRRecognition> getLocalRecognitions() {
        String loggedUser = T4Config.getLoggedUser();
        if (loggedUser == null)
            return null;
        // Only the logged-in user's records are returned, sorted by updateDate in Realm's default
        // ascending order, so the oldest update comes first.
        RealmResults<RRecognition> resList = T4ID.getRealm().where(RRecognition.class)
                                                    .equalTo("user", loggedUser)
                                                    .sort("updateDate")
                                                    .findAll();
        // Each record is wrapped into a new plain list, so the result does not auto-update the way
        // RealmResults does.
        ArrayList<VRRecognition> retList = new ArrayList<>();
        for (int i = 0; i < resList.size(); i++)
            retList.add(new VRRecognition(resList.get(i)));
        return retList;
    }

    public static VRRecognitionUpdateCB getRecognitionStatusUpdateCallback() {
        return gRecognitionUpdateCB;
    }

    public static long getTDatabase() {
        return tDatabase;
    }

    /**
     * Replaces any previous listener, because only one is kept.
     */
    public static void setRecognitionStatusUpdateCallback(VRRecognitionUpdateCB updateCB) {
        gRecognitionUpdateCB = updateCB;
    }

    // Cancels the recognition on the server and marks it as completed locally
    public void cancelRecognitionAsync(T4ResponseCallback completionCB) {
        // The server command depends on the local status. Submitted, Rejected, Completed and
        // InProgress send deleteRecognition, Resubmitted sends rollbackRecognition, and any other
        // status fails with -24 without a network call.
        final T4ResponseCallback internalCB = completionCB;
        final String sTicket = mRecognition.getTicket();
        String command;
        VRRecStatus rStatus = VRRecStatus.fromInt(mRecognition.getStatus());
        // A status integer that VRRecStatus.fromInt does not map also fails with -24.
        if (rStatus == null) {
            internalCB.onResponseReceived(new T4Response(-24,"Invalid recognition status: " + mRecognition.getStatus()));
            return;
        }
        switch (rStatus) {
            case Submitted:
            case Rejected:
                command = "deleteRecognition";
                break;
            case Resubmitted:
                command = "rollbackRecognition";
                break;
            case Completed:
            case InProgress:
                command = "deleteRecognition";
                break;
            default:
                internalCB.onResponseReceived(new T4Response(-24, "Recognition with status " + mRecognition.getStatus() + " can't be cancelled"));
                return;
        }
        final String sCommand = command;
        JSONObject jPayload;
        try {
            // The payload is built from the session parameters plus the server-side recognitionId.
            // A JSON failure reports -102.
            jPayload = T4Command.paramsWithSession(false);
            jPayload.put("recognitionId", mRecognition.getRecognitionId());
        }
        catch (JSONException jex) {
            internalCB.onResponseReceived(new T4Response(-102, jex.getLocalizedMessage()));
            return;
        }

        // A server error is returned unchanged. On success the local update runs as an async
        // transaction, and the caller hears back only after it commits or fails.
        T4Command.callApiForJsonResponseAsync(T4Command.VRAO_ENDPOINT, command, jPayload, null,
                new T4ResponseCallback() {
                    @Override
                    public void onResponseReceived(final T4Response resp) {
                        if (resp.hasError())
                            internalCB.onResponseReceived(resp);
                        else {
                            T4ID.getRealm().executeTransactionAsync(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    // The record is re-fetched by ticket inside the background
                                    // Realm. If it has been deleted meanwhile, nothing changes and
                                    // success is still reported.
                                    RRecognition rec = RRecognition.objectForTicket(sTicket, realm);
                                    if (rec == null)
                                        return;

                                    // The recognition becomes Completed whichever command was
                                    // sent. Only deleteRecognition also moves Approved items to
                                    // Completed; rollbackRecognition leaves the items untouched.
                                    rec.setStatus(VRRecStatus.Completed.toInt());
                                    if (sCommand.equals("deleteRecognition")) {
                                        RealmList<RRecognitionItem> recItems = rec.getRecognitionItems();
                                        for (int i = 0; i < recItems.size(); i++) {
                                            RRecognitionItem item = recItems.get(i);
                                            if (item != null
                                                    && item.getStatus() == VRRecStatus.Approved.toInt()) {
                                                item.setStatus(VRRecStatus.Completed.toInt());
                                            }
                                        }
                                    }
                                }
                            }, new Realm.Transaction.OnSuccess() {
                                @Override
                                public void onSuccess() {
                                    internalCB.onResponseReceived(resp);
                                }
                            }, new Realm.Transaction.OnError() {
                                @Override
                                public void onError(Throwable e) {
                                    // A database failure after server success is reported as 768
                                    // with the ticket in the message.
                                    T4Response aResp = new T4Response(768, "DB Error for " + sTicket + " : " + e.getLocalizedMessage());
                                    internalCB.onResponseReceived(aResp);
                                }
                            });
                        }   // end of if...else no error
                    }
                });
    }

    public String getDescription() {
        // Null when the recognition has no CA linked.
        if (mRecognition.getCa() == null)
            return null;
        return mRecognition.getCa().getDesc();
    }

    /**
     * synchronized makes the null check and the assignment a single step per instance, so
     * concurrent callers share one decoded bitmap.
     */
    public synchronized T4Bitmap getIcon() {
        if (mIcon == null) {
            byte[] icon = null;
            if (mRecognition.getCa() != null)
                icon = mRecognition.getCa().getIcon();
            if (icon != null)
                mIcon = new T4Bitmap(icon, 0, icon.length);
        }
        return mIcon;
    }

    public String getLanguage() {
        // The language comes from the linked CA template, and is null when none is linked.
        if (mRecognition.getCaTemplate() == null)
            return null;
        return mRecognition.getCaTemplate().getLanguage();
    }

    // Returns the sum of the sizes of all Multimedia content present in the recognition Data
    public long getMMDataSize() {
        // For example, a Picture item of 1000 bytes and a Video item of 5000 bytes give 6000.
        // Items of other types, and media items with a null value, add nothing.
        RealmList<RRecognitionItem> recItems = mRecognition.getRecognitionItems();
        long the_size = 0;
        for (int i = 0; i < recItems.size(); i++) {
            RRecognitionItem item = recItems.get(i);
            VRInfoType type = VRInfoType.fromInt(item.getTemplateDataItem().getInfoType());
            if (type == VRInfoType.Picture || type == VRInfoType.Video || type == VRInfoType.Binary) {
                String path = item.getValue();
                if (path != null) {
                    // Paths are resolved with T4Utils.getLocalPathForDocument, not against the
                    // data directory as in deleteRecognition. File.length returns 0 for a missing
                    // file.
                    String localPath = T4Utils.getLocalPathForDocument(path);
                    File f = new File(localPath);
                    the_size += f.length();
                }
            }
        }
        return the_size;
    }

    // Returns the list of items that are neither completed nor approved
    public List<VRRecognitionItem> getMissingItemsForSubmit() {
        List<VRRecognitionItem> retList = new ArrayList<>();
        RealmList<RRecognitionItem> recItems = mRecognition.getRecognitionItems();
        for (int i = 0; i < recItems.size(); i++) {
            RRecognitionItem item = recItems.get(i);
            // Null entries are skipped.
            if (item != null) {
                // A status that fromInt cannot map is neither Completed nor Approved, so such
                // items count as missing.
                VRRecStatus itemStatus = VRRecStatus.fromInt(item.getStatus());
                if (itemStatus != VRRecStatus.Completed && itemStatus != VRRecStatus.Approved) {
                    // Each item is wrapped together with its parent record.
                    retList.add(new VRRecognitionItem(mRecognition, item));
                }
            }
        }
        return retList;
    }

    public String getOfficeLabel() {
        if (mRecognition.getCa() == null)
            return null;
        return mRecognition.getCa().getOfficeLabel();
    }

    public String getOfficeName() {
        if (mRecognition.getCa() == null)
            return null;
        return mRecognition.getCa().getOfficeName();
    }

    public VRProductType getProductType() {
        // Converts the stored integer through VRProductType.fromInt.
        return VRProductType.fromInt(mRecognition.getProductType());
    }

    public String getProviderLabel() {
        if (mRecognition.getCa() == null)
            return null;
        return mRecognition.getCa().getProviderLabel();
    }

    public String getProviderName() {
        if (mRecognition.getCa() == null)
            return null;
        return mRecognition.getCa().getProviderName();
    }

    public String getRecognitionId() {
        return mRecognition.getRecognitionId();
    }

    public List<VRRecognitionItem> getRecognitionItems() {
        RealmList<RRecognitionItem> items = mRecognition.getRecognitionItems();
        List<VRRecognitionItem> retList = new ArrayList<>();
        // Unlike getMissingItemsForSubmit, this wraps every entry in list order without filtering.
        for (int i = 0; i < items.size(); i++)
            retList.add(new VRRecognitionItem(mRecognition, items.get(i)));
        return retList;
    }

    public long getRecognitionItemsCountForStatus(VRRecStatus aStatus) {
        // AllItems counts the list length. Any other status counts the items whose stored integer
        // equals it; for example, 3 Approved items out of 5 gives 3.
        if (aStatus == VRRecStatus.AllItems) {
            return mRecognition.getRecognitionItems().size();
        } else {
            RealmQuery<RRecognitionItem> query = mRecognition.getRecognitionItems().where();
            query.equalTo("status", aStatus.toInt());
            long cnt = query.count();
            return cnt;
        }
    }

    public VRRecognitionMode getRecognitionMode() {
        return VRRecognitionMode.fromInt(mRecognition.getRecognitionMode());
    }

    public void getRecognitionNotesAsync(T4ResponseCallback completionCB) {
        final T4ResponseCallback internalCB = completionCB;
        JSONObject jPayload;
        try {
            // A JSON failure while building the payload reports -102 and sends nothing.
            jPayload = T4Command.paramsWithSession(false);
            jPayload.put("recognitionId", getRecognitionId());
        }
        catch (JSONException jex) {
            completionCB.onResponseReceived(new T4Response(-102, jex.getLocalizedMessage()));
            return;
        }
        // The ticket is captured now, because the record itself cannot be used in the background
        // transaction.
        final String sTicket = mRecognition.getTicket();
        T4Command.callApiForJsonResponseAsync(T4Command.VRAO_ENDPOINT, "getRecognitionNotes", jPayload, null,
                new T4ResponseCallback() {
                    @Override
                    public void onResponseReceived(final T4Response resp) {
                        if (resp.hasError()) {
                            internalCB.onResponseReceived(resp);
                            return;
                        }
                        // The reply must be a JSON array of objects with "fieldId" and "note". If
                        // a fieldId repeats, the later note replaces the earlier one in the map.
                        T4ID.getRealm().executeTransactionAsync(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                // The fieldId must be unique in the recognition
                                HashMap<String, String> fieldsMap = new HashMap<>();
                                try {
                                    // Build the hashMap
                                    JSONArray jArray = new JSONArray(resp.getResponse());
                                    for (int i = 0; i < jArray.length(); i++) {
                                        JSONObject jItem = jArray.getJSONObject(i);
                                        fieldsMap.put(jItem.getString("fieldId"), jItem.getString("note"));
                                    }
                                } catch (JSONException jex) {
                                    // A malformed reply is rethrown as unchecked so the
                                    // transaction aborts with no partial writes. onError then
                                    // recognises the JSONException cause and reports -103.
                                    throw new RuntimeException(jex.getLocalizedMessage(), jex);
                                }
                                // Parsing happens before the lookup, so a malformed reply is
                                // reported even when the record no longer exists. A missing record
                                // commits nothing and reports success.
                                RRecognition rec = RRecognition.objectForTicket(sTicket, realm);
                                if (rec == null)
                                    return;

                                RealmList<RRecognitionItem> items = rec.getRecognitionItems();
                                for (int i = 0; i < items.size(); i++) {
                                    RRecognitionItem item = items.get(i);
                                    if (item != null) {
                                        // Each item is matched to a note by its template
                                        // parameterId. For example, notes
                                        // [{"fieldId":"a","note":"blurry"}] with items a and b
                                        // leave a Rejected with "blurry" and b Approved.
                                        String fId = item.getTemplateDataItem().getParameterId();
                                        String note = fieldsMap.get(fId);
                                        // A missing, empty or blank note approves the item and
                                        // clears any earlier rejection text.
                                        if (T4Utils.isBlank(note)) {
                                            item.setStatus(VRRecStatus.Approved.toInt());
                                            item.setRejectionDesc(null);
                                        } else {
                                            item.setStatus(VRRecStatus.Rejected.toInt());
                                            item.setRejectionDesc(note);
                                        }
                                    }
                                }
                                // The recognition is set to Rejected even when every item ends up
                                // Approved.
                                rec.setStatus(VRRecStatus.Rejected.toInt());
                            }
                        }, new Realm.Transaction.OnSuccess() {
                            @Override
                            public void onSuccess() {
                                internalCB.onResponseReceived(resp);
                            }
                        }, new Realm.Transaction.OnError() {
                            @Override
                            public void onError(Throwable e) {
                                // Errors caused by JSON parsing report -103, and any other
                                // database failure reports 768.
                                internalCB.onResponseReceived(new T4Response(e.getCause() instanceof JSONException ? -103 : 768, e.getLocalizedMessage()));
                            }
                        });
                    }
                });
    }

    public int getSections() {
        // Returns -1 when no CA template is linked.
        if (mRecognition.getCaTemplate() == null)
            return -1;
        return mRecognition.getCaTemplate().getSections();
    }

    public java.util.Date getStartDate() {
        return mRecognition.getStartDate();
    }

    public VRRecStatus getStatus() {
        return VRRecStatus.fromInt(mRecognition.getStatus());
    }

    public String getTicket() {
        return mRecognition.getTicket();
    }

    public java.util.Date getUpdateDate() {
        return mRecognition.getUpdateDate();
    }

    public String getUserEmail() {
        return mRecognition.getUserEmail();
    }

    public String getUserGivenName() {
        // Returns the stored userName field.
        return mRecognition.getUserName();
    }

    public String getUserSurname() {
        return mRecognition.getUserSurname();
    }

    public void setPrivacyAgreement(boolean privacyAgreement) {
        // A synchronous write on the record's own Realm. It must run on that Realm's thread, and
        // not inside another open transaction on it.
        Realm recRealm = mRecognition.getRealm();
        final String ticket = mRecognition.getTicket();
        recRealm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm r) {
                RRecognition rec = RRecognition.objectForTicket(ticket, r);
                if (rec != null) {
                    // showDate records when the agreement was set, and submit sends it whenever
                    // the agreement is true.
                    rec.setPrivacyAgreement(privacyAgreement);
                    rec.setShowDate(new Date());
                }
            }
        });
    }

    public void setStatus(final VRRecStatus aStatus) {
        // When the status is unchanged, the method returns before any write, and the global
        // callback is not called.
        if (mRecognition.getStatus() == aStatus.toInt())
            return; // No changing at all

        final String rTicket = mRecognition.getTicket();
        Realm recRealm = mRecognition.getRealm();
        recRealm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // The match requires both the logged-in user and the ticket. If nothing matches,
                // nothing is written, but the callback below still fires.
                RRecognition rec = realm.where(RRecognition.class)
                                        .equalTo("user", T4Config.getLoggedUser())
                                        .equalTo("ticket", rTicket)
                                        .findFirst();
                if (rec == null)
                    return; // No recognition to update here

                rec.setStatus(aStatus.toInt());
                // Every real status change also bumps updateDate, which getLocalRecognitions sorts
                // on.
                rec.setUpdateDate(new Date());
            }
        });
        // Notifies the global listener with code 0 and the ticket after the synchronous commit.
        if (gRecognitionUpdateCB != null)
            gRecognitionUpdateCB.callback(0, mRecognition.getTicket());
    }

    //================================================================================
    // Submit the recognition data
    //================================================================================

    public void submitAsync(VRSubmitUpdateCB aUpdateCB, VRSubmitCompletionCB aCompletionCB) {
        SubmitParams p = new SubmitParams();
        p.mUpdateCB = aUpdateCB;
        p.mCompletionCB = aCompletionCB;
        // The submission runs on a background task. The completion callback is delivered on the UI
        // thread.
        new SubmitOperation(aCompletionCB, aUpdateCB).execute();
    }

    //--------------------------------------------------------------------------------------------------------------------------------
    // Submit Operation
    //--------------------------------------------------------------------------------------------------------------------------------

    public class SubmitParams {
        public VRSubmitCompletionCB mCompletionCB;
        public VRSubmitUpdateCB mUpdateCB;
    }

    /**
     * An inner class, so the constructor can read the enclosing wrapper's record. The background
     * work itself touches only the ticket.
     */
    public class SubmitOperation extends AsyncTask<Void, Double, T4Response> {

        private String mSessionKey;
        public String mTicket;

        public VRSubmitCompletionCB mCompletionCB;
        public VRSubmitUpdateCB mUpdateCB;

        public SubmitOperation(VRSubmitCompletionCB aCompletionCB, VRSubmitUpdateCB aUpdateCB) {
            mCompletionCB= aCompletionCB;
            mUpdateCB = aUpdateCB;
            // The ticket is read here, on the caller's thread, because the wrapped record may be
            // used only there. trySubmit re-fetches the record by this ticket.
            mTicket = mRecognition.getTicket();
        }

        private T4Response trySubmit(String sessionKey) {
            // A worker Realm used for every read and write in this submission. Each return path
            // closes it.
            Realm privateRealm = Realm.getDefaultInstance();
            // This transaction only looks the record up and logs when it is missing. It changes no
            // data.
            privateRealm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RRecognition r;
                    r = RRecognition.objectForTicket(mTicket, realm);
                    if (r == null)
                        Log.e("TransactionError", "NotFound for ticket " + mTicket);
                }
            });

            RRecognition taskRecognition = RRecognition.objectForTicket(mTicket, privateRealm);
            // A missing record ends the submission with -102 before any request is sent.
            if (taskRecognition == null) {
                privateRealm.close();
                return new T4Response(-102, "Recognition not found for ticket: " + mTicket);
            }
            String recLanguage = taskRecognition.getRecognitionLanguage();
            // Falls back to the device language when the recognition has none stored.
            if (recLanguage == null)
                recLanguage = Locale.getDefault().getLanguage();
            try {
                JSONObject jPayload = new JSONObject();
                jPayload.put("sessionKey", sessionKey);
                jPayload.put("ticket", mTicket);
                jPayload.put("language", recLanguage);

                jPayload.put("recognitionData", taskRecognition.getRecognitionData());
                jPayload.put("MMFileData", taskRecognition.getMMFileData());
                jPayload.put("privacyAgreement", taskRecognition.isPrivacyAgreement());
                // showDate is sent, as milliseconds since the epoch, only when the privacy
                // agreement is true.
                if (taskRecognition.isPrivacyAgreement())
                    jPayload.put("showDate", taskRecognition.getShowDate().getTime());  // Should be a UNIX timestamp in ms

                jPayload.put("submissionDate", (new Date()).getTime()); // ms since UNIX epoch
                T4Response resp;
                String endPoint = T4Command.VRAO_ENDPOINT;
                resp = T4Command.callApiForJsonResponse(endPoint, "submitRecognition", jPayload, new String[] { "recognitionData", "MMFileData"} );
                if (resp.hasError()) {
                    privateRealm.close();
                    return resp;
                }

                final JSONObject jsonResp = new JSONObject(resp.getResponse());
                // toString turns a numeric id into its string form. The id is stored before the
                // upload, so it stays recorded even if a later step fails.
                final String recognitionId = jsonResp.get("recognitionId").toString();
                privateRealm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        // The captured record belongs to privateRealm, and executeTransaction runs
                        // synchronously on this same thread, so the record can be written
                        // directly.
                        taskRecognition.setRecognitionId(recognitionId);
                    }
                });
                // Now upload the binary data
                resp = VRBinaryUpload.binaryUploadRecognition(taskRecognition, jsonResp.getJSONArray("tokens"),
                                                                jsonResp.has("url") ? jsonResp.get("url").toString() : null, mUpdateCB);
                // The upload uses the "tokens" array and the optional "url" from the submit reply,
                // and takes the update callback for progress. If it fails, the status stays
                // unchanged and completeRecognition is not sent.
                if (resp.hasError()) {
                    privateRealm.close();
                    return resp;
                }

                // Finally send the completion
                JSONObject jcReq = T4Command.paramsWithSession(false);
                // completeRecognition is keyed by the recognitionId returned from
                // submitRecognition.
                jcReq.put("recognitionId", recognitionId);
                resp = T4Command.callApiForJsonResponse(endPoint, "completeRecognition", jcReq, null);
                if (resp.hasError()) {
                    privateRealm.close();
                    return resp;
                }
                // Only after completeRecognition succeeds is the record marked Submitted and its
                // update date refreshed.
                privateRealm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        taskRecognition.setUpdateDate(new Date());
                        taskRecognition.setStatus(VRRecStatus.Submitted.toInt());
                    }
                });
                privateRealm.close();
                return resp;
            } catch (JSONException jex) {
                privateRealm.close();
                return new T4Response(-102, jex.getLocalizedMessage());
            }
            catch (IOException ex) {
                privateRealm.close();
                Log.e("SubmitIoException", ex.getStackTrace().toString());
                ex.printStackTrace();
                return new T4Response(-102, ex.getLocalizedMessage());
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The session key is read on the UI thread before doInBackground starts.
            mSessionKey = T4Config.getSessionKey();
        }

        @Override
        public T4Response doInBackground(Void... params) {
            return trySubmit(mSessionKey);
        }

        @Override
        public void onPostExecute(T4Response t4Response) {
            // Always called with the result, success or failure. There is no null check here,
            // unlike the update callback.
            mCompletionCB.callback(t4Response);
        }

        @Override
        public void onProgressUpdate(Double... values) {
            // The update callback is optional.
            if (mUpdateCB != null)
                mUpdateCB.callback(values[0]);
        }

    }

}
