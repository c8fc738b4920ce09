/*
 * Models one document in a push-signature transaction: where it is fetched from, its hash and
 * algorithm, whether it must or may be signed, and an optional list of signatures. Both
 * constructors fill the fields and then run one fixed sequence. First they compute the local
 * download directory and file name. Next they apply selection flags from the transaction's stored
 * push-signature response. Last they derive the enforcement type and the summary flags from the
 * signature list. The transaction supplies the id used in the path and the stored response, and
 * documentIndex selects this document's entry in that response.
 */
package com.syvoto.time4eid.sdk.v2.models;

import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.syvoto.time4eid.sdk.v2.enums.T4PushSignatureEnforcementType;
import com.syvoto.time4eid.sdk.v2.enums.T4PushSignatureHashType;
import com.syvoto.time4eid.sdk.v2.utils.T4Utils;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Document for Push Signature Time4ID.
 *
 */
public class T4PushSignatureDocument implements Serializable{
    private static final String TAG = T4PushSignatureDocument.class.getCanonicalName();

    /**
     * Document URI.
     */
    private String uri;

    /**
     * Document title.
     */
    private String title;

    /**
     * Document content type.
     */
    private String contentType;

    /**
     * Document signature info.
     */
    private T4PushSignatureInfo[] signatureInfo;

    /**
     * Document Auth.
     */
    private T4PushSignatureDocAuth docAuth;

    /**
     * Document hash.
     */
    private String documentHash;

    /**
     * Document hash algorithm.
     */
    private T4PushSignatureHashType documentHashAlgorithm;

    /**
     * Document description.
     */
    private String description;

    /**
     * Document enforcement type.
     */
    private T4PushSignatureEnforcementType enforcementType;

    /**
     * Document selected.
     */
    private boolean isChecked;

    /**
     * Transaction associated.
     */
    private T4PushAuthentication transaction;

    /**
     * Document index.
     */
    private int documentIndex;

    /**
     * Document download path.
     */
    private String documentDirPath;

    /**
     * Document filename.
     */
    private String documentFileName;

    /**
     * Flag to indicate mandatory document.
     */
    private boolean allMandatory;

    /**
     * Flag to indicate selected document.
     */
    private boolean trueValue;

    /**
     * Flag to indicate not selected document.
     */
    private boolean falseValue;

    /**
     * Constructor.
     * @param uri Document uri.
     * @param title Document title.
     * @param description Document description.
     * @param enforcementType Document enforcement type.
     * @param contentType Document content type.
     * @param signatureInfo Document SignatureInfo.
     * @param docAuth Document Auth.
     * @param documentHash Document hash.
     * @param documentHashAlgorithm Document hash algorithm.
     * @param transactionData Transaction associated.
     * @param documentIndex Document index.
     */
    public T4PushSignatureDocument(String uri, String title, String description,
                                   T4PushSignatureEnforcementType enforcementType, String contentType,
                                   T4PushSignatureInfo[] signatureInfo, T4PushSignatureDocAuth docAuth,
                                   String documentHash, T4PushSignatureHashType documentHashAlgorithm,
                                   T4PushAuthentication transactionData, int documentIndex) {
        super();
        this.uri = uri;
        this.title = title;
        this.description = description;
        // A null enforcement type becomes SIGNATURE_NOT_SELECTED, the same default the JSON
        // constructor uses for a missing key.
        if (enforcementType == null) this.enforcementType = T4PushSignatureEnforcementType.SIGNATURE_NOT_SELECTED;
        else this.enforcementType = enforcementType;
        this.contentType = contentType;
        this.signatureInfo = signatureInfo;
        this.docAuth = docAuth;
        this.documentHash = documentHash;
        this.documentHashAlgorithm = documentHashAlgorithm;
        this.transaction = transactionData;
        this.documentIndex = documentIndex;
        // setDownloadPath reads uri, transaction and documentIndex, so they must already be
        // assigned. transactionData must be non-null, since its methods are called directly here
        // and below.
        setDownloadPath();
        // The response steps run only when the transaction holds a non-blank response.
        // configDocFromResponse must come before configDefaultEnforcementType, because the latter
        // reads the per-signature checked flags that the former overwrites.
        if(T4Utils.isNotBlank(transactionData.getPushSignatureResponse())){
            configDocFromResponse();
        }
        configDefaultEnforcementType();
        // When a response exists, the document's own flag is then set from its enforcement type as
        // it stands after any downgrade: true for SIGNATURE_SELECTED or SIGNATURE_MANDATORY. This
        // replaces a flag that configDocFromResponse stored for a document without signatures.
        // With no response the flag keeps its default, false.
        if(T4Utils.isNotBlank(transactionData.getPushSignatureResponse())){
            this.isChecked = ((this.enforcementType == T4PushSignatureEnforcementType.SIGNATURE_SELECTED ||
                    this.enforcementType == T4PushSignatureEnforcementType.SIGNATURE_MANDATORY));
        }
    }

    /**
     * Method to configure default enforcement type.
     */
    private void configDefaultEnforcementType(){
        // These locals shadow the fields of the same name and are copied into them at the end.
        // trueValue records that some signature is checked, and falseValue that some signature is
        // unchecked.
        boolean trueValue = false;
        boolean falseValue = false;
        boolean found = false;
        // allMandatory is rewritten for every signature, so it ends up describing only the last
        // one: true only if that one is checked and SIGNATURE_MANDATORY. Example: signatures
        // [checked MANDATORY, unchecked] give trueValue true, falseValue true and allMandatory
        // false.
        if(signatureInfo != null) {//Multiple signature
            for (T4PushSignatureInfo signInfo : signatureInfo){
                if (signInfo.isChecked() && signInfo.getEnforcementType() == T4PushSignatureEnforcementType.SIGNATURE_MANDATORY) {
                    this.setAllMandatory(true);
                    trueValue = true;
                }else if (!signInfo.isChecked()){
                    this.setAllMandatory(false);
                    falseValue = true;
                }else {
                    this.setAllMandatory(false);
                    trueValue = true;
                }
                // found latches true once any signature is SIGNATURE_MANDATORY, and it is only
                // tracked while the document itself is SIGNATURE_MANDATORY.
                if(!found && this.enforcementType == T4PushSignatureEnforcementType.SIGNATURE_MANDATORY) {
                    found = signInfo.getEnforcementType() == T4PushSignatureEnforcementType.SIGNATURE_MANDATORY;
                }
            }
            // A mandatory document with no mandatory signature, which includes an empty signature
            // array, is downgraded to SIGNATURE_NOT_SELECTED. That also makes the later checked
            // flag false.
            if(!found && this.enforcementType == T4PushSignatureEnforcementType.SIGNATURE_MANDATORY){
                this.enforcementType = T4PushSignatureEnforcementType.SIGNATURE_NOT_SELECTED;
            }
        }else { // Only one signature

            // Without a signature list only allMandatory can change, and both summary flags stay
            // false.
            if(this.enforcementType == T4PushSignatureEnforcementType.SIGNATURE_MANDATORY){
                this.setAllMandatory(true);
            }
        }
        this.setTrueValue(trueValue);
        this.setFalseValue(falseValue);
    }

    /**
     * Method to configure Document set from response.
     */
    private void configDocFromResponse(){
        JSONArray jsonArray;
        try {
            // The response is a JSON array indexed by documentIndex. Each entry is an inner array
            // of booleans, one per signature, for a document with a signature list, or a single
            // boolean otherwise. Example: the response [[true,false],true] marks signature 0 of
            // document 0 as checked, its signature 1 as unchecked, and document 1 as checked.
            jsonArray = new JSONArray(transaction.getPushSignatureResponse());
            if (this.signatureInfo != null){ //Multiple Signature
                JSONArray internalArray = jsonArray.getJSONArray(this.documentIndex);
                for (int i = 0; i < this.signatureInfo.length; i++) {
                    // The inner array needs at least as many entries as signatureInfo. A shorter
                    // one throws partway, so earlier signatures are updated and later ones keep
                    // their previous flags.
                    this.signatureInfo[i].setChecked(internalArray.getBoolean(i));
                }
            }else { //Single Signature
                this.setChecked(jsonArray.getBoolean(this.documentIndex));
            }

        } catch (JSONException e) {
            // Any JSONException, from unparsable text, a short array or a non-boolean entry, stops
            // here, and construction goes on with whatever flags were already set.
            e.getMessage();
        }
    }

    /**
     * Method to set in absolute format the Document path downloaded.
     */
    private void setDownloadPath() {
        // The file name is the last path segment of the URI. The directory nests the transaction
        // id and then the document index, so with index 2 it ends in "/transactions/<id>/2/", and
        // documents in one transaction get separate directories.
        documentFileName = Uri.parse(this.getUri()).getLastPathSegment();
        documentDirPath = Environment.getExternalStorageDirectory().getAbsolutePath()+
                "/Time4ID_SDK/transactions/"+ transaction.getTransactionId()+ "/"+ getDocumentIndex()+ "/";
    }

    /**
     * Constructor.
     * @param jsonData Document JSON data.
     * @param transactionData Transaction object associated with Document.
     * @param documentIndex Document index.
     * @throws IllegalArgumentException In case of bad JSON data formatted.
     */
    public T4PushSignatureDocument(JSONObject jsonData, T4PushAuthentication transactionData, int documentIndex) throws IllegalArgumentException{
        super();
        try {
            // uri, title and contentType are required. This throw is an IllegalArgumentException,
            // so it passes the JSONException handler below without being logged.
            if (jsonData.isNull("uri") || jsonData.isNull("title") || jsonData.isNull("contentType")) {
                throw new IllegalArgumentException("Uri, title and contentType are mandatory fields");
            }
            this.uri = jsonData.getString("uri");
            this.title = jsonData.getString("title");
            this.contentType = jsonData.getString("contentType");
            // Each entry is built by T4PushSignatureInfo's JSON constructor. Its
            // IllegalArgumentException for a missing name, like one from T4PushSignatureDocAuth
            // below, leaves this constructor unwrapped.
            if (!jsonData.isNull("signatureInfo")) {
                JSONArray signInfoArray = jsonData.getJSONArray("signatureInfo");
                this.signatureInfo = new T4PushSignatureInfo[signInfoArray.length()];
                for(int i = 0; i < signInfoArray.length(); i++) {
                    this.signatureInfo[i] = new T4PushSignatureInfo(signInfoArray.getJSONObject(i));
                }
            }
            this.docAuth = jsonData.isNull("docAuth") ?
                    null : new T4PushSignatureDocAuth(jsonData.getJSONObject("docAuth"));
            this.documentHash = jsonData.isNull("documentHash") ?
                    null : jsonData.getString("documentHash");
            // A missing hash algorithm defaults to SHA256, and a missing enforcement type to
            // SIGNATURE_NOT_SELECTED.
            this.documentHashAlgorithm = jsonData.isNull("documentHashAlg") ? T4PushSignatureHashType.SHA256 :
                    T4PushSignatureHashType.fromString(jsonData.getString("documentHashAlg"));
            this.description = !jsonData.isNull("description") ? jsonData.getString("description") : null;
            this.enforcementType = jsonData.isNull("enforcementType") ? T4PushSignatureEnforcementType.SIGNATURE_NOT_SELECTED :
                    T4PushSignatureEnforcementType.fromInt(jsonData.getInt("enforcementType"));
            this.transaction = transactionData;
            this.documentIndex = documentIndex;
            // From here the steps match the field constructor, in the same order and for the same
            // reasons.
            setDownloadPath();
            if(T4Utils.isNotBlank(transactionData.getPushSignatureResponse())){
                configDocFromResponse();
            }

            configDefaultEnforcementType();
            if(T4Utils.isNotBlank(transactionData.getPushSignatureResponse())){
                this.isChecked = ((this.enforcementType == T4PushSignatureEnforcementType.SIGNATURE_SELECTED ||
                        this.enforcementType == T4PushSignatureEnforcementType.SIGNATURE_MANDATORY));
            }

        } catch (JSONException e) {
            // The JSONException is logged and rethrown as IllegalArgumentException with the
            // original as its cause.
            Log.e(TAG, "T4PushSignatureDocument from JSON", e);
            throw new IllegalArgumentException(e);
        }
    }

    /*
    Getter methods
     */

    public String getContentType() {
        return contentType;
    }

    public String getDescription() {
        return description;
    }

    public T4PushSignatureDocAuth getDocAuth() {
        return docAuth;
    }

    public String getDocumentDirPath() {
        return documentDirPath;
    }

    public String getDocumentFileName() {
        return documentFileName;
    }

    public String getDocumentHash() {
        return documentHash;
    }

    public T4PushSignatureHashType getDocumentHashAlgorithm() {
        return documentHashAlgorithm;
    }

    public int getDocumentIndex() {
        return documentIndex;
    }

    public T4PushSignatureEnforcementType getEnforcementType() {
        return enforcementType;
    }

    /**
     * The returned array is the stored one, so setChecked on its elements changes this document's
     * signatures.
     */
    public T4PushSignatureInfo[] getSignatureInfo() {
        return signatureInfo;
    }

    public String getTitle() {
        return title;
    }

    public T4PushAuthentication getTransaction() {
        return transaction;
    }

    public String getUri() {
        return uri;
    }

    /*
      Flag getters and setter methods
     */

    public boolean isAllMandatory() {
        return allMandatory;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public boolean isFalseValue() {
        return falseValue;
    }

    public boolean isTrueValue() {
        return trueValue;
    }

    public void setAllMandatory(boolean allMandatory) {
        this.allMandatory = allMandatory;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDocAuth(T4PushSignatureDocAuth docAuth) {
        this.docAuth = docAuth;
    }

    public void setDocumentDirPath(String documentDirPath) {
        this.documentDirPath = documentDirPath;
    }

    public void setDocumentFileName(String documentFileName) {
        this.documentFileName = documentFileName;
    }

    public void setDocumentHash(String documentHash) {
        this.documentHash = documentHash;
    }

    public void setDocumentHashAlgorithm(T4PushSignatureHashType documentHashAlgorithm) {
        this.documentHashAlgorithm = documentHashAlgorithm;
    }

    /**
     * Setters only store values. Changing uri, documentIndex or transaction does not recompute
     * documentDirPath or documentFileName.
     */
    public void setDocumentIndex(int documentIndex) {
        this.documentIndex = documentIndex;
    }

    public void setEnforcementType(T4PushSignatureEnforcementType enforcementType) {
        this.enforcementType = enforcementType;
    }

    public void setFalseValue(boolean falseValue) {
        this.falseValue = falseValue;
    }

    /**
     * Replacing signatureInfo or the enforcement type does not re-run
     * configDefaultEnforcementType, so allMandatory, trueValue and falseValue keep the values
     * computed at construction.
     */
    public void setSignatureInfo(T4PushSignatureInfo[] signatureInfo) {
        this.signatureInfo = signatureInfo;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTransaction(T4PushAuthentication transaction) {
        this.transaction = transaction;
    }

    public void setTrueValue(boolean trueValue) {
        this.trueValue = trueValue;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

}
