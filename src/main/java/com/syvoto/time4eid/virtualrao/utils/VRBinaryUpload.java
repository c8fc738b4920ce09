/*
 * Uploads the binary items (pictures, videos and other binaries) of a stored recognition that the
 * server asked for in infos. Each item goes in its own multipart POST, with the file encrypted by
 * AES/CBC under an end-to-end key; that key, encrypted with the end-to-end certificate, travels
 * hex-encoded in the query string. syncUpload gathers the matching items and their expected
 * encrypted size, then obtains the certificate and key. executeInternal then sends item mSentItems
 * and calls itself for the next item, or once more to resend after renewing the certificate.
 * binaryUploadRecognition runs all of this on the caller's thread, while
 * binaryUploadRecognitionAsync runs it as an AsyncTask that reports through the completion
 * callback.
 */
package com.syvoto.time4eid.virtualrao.utils;

import android.os.AsyncTask;

import com.syvoto.time4eid.sdk.v2.T4ID;
import com.syvoto.time4eid.sdk.v2.constants.T4Error;
import com.syvoto.time4eid.sdk.v2.enums.T4LicenseType;
import com.syvoto.time4eid.sdk.v2.models.T4Config;
import com.syvoto.time4eid.sdk.v2.models.T4Response;
import com.syvoto.time4eid.sdk.v2.utils.T4Command;
import com.syvoto.time4eid.sdk.v2.utils.T4CryptoUtils;
import com.syvoto.time4eid.sdk.v2.utils.T4Utils;
import com.syvoto.time4eid.virtualrao.database.RRecognition;
import com.syvoto.time4eid.virtualrao.database.RRecognitionItem;
import com.syvoto.time4eid.virtualrao.enums.VRInfoType;
import com.syvoto.time4eid.virtualrao.interfaces.VRSubmitCompletionCB;
import com.syvoto.time4eid.virtualrao.interfaces.VRSubmitUpdateCB;

import io.realm.Realm;
import io.realm.RealmList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.util.encoders.Hex;

public class VRBinaryUpload extends AsyncTask<Void, Double, T4Response> {

    /**
     * AES block size in bytes, used to predict the ciphertext length after PKCS5 padding so that
     * progress can be computed.
     */
    private static final int AES128_BLOCK_SIZE = 16;

    /**
     * Filled in by syncUpload from the stored recognition and sent as the rid parameter.
     */
    private String mRecognitionId;
    private String mTicket;
    /**
     * mItemValues and mItemTokens are parallel lists: entry i holds a document value, resolved to
     * a local file path, and the server uuid for that same item, sent as tid.
     */
    private ArrayList<String> mItemValues;
    private ArrayList<String> mItemTokens;
    /**
     * Index of the next item to send; it only advances after the server reports success, so a
     * retry resends the same item.
     */
    private int mSentItems;
    private String mSubpath;
    private VRSubmitUpdateCB mUpdate;
    private VRSubmitCompletionCB mCompletion;
    /**
     * Set once a certificate has been fetched during this run, so a certificate or cipher error
     * triggers at most one renew-and-retry and the recursion stays bounded.
     */
    private boolean mDidEndToEndRenewal;
    /**
     * Raw end-to-end key bytes, reused for every item in the run. mEncryptedEncryptionKey holds
     * the same key encrypted with the certificate, as hex.
     */
    private byte[] mEncryptionKey;
    private String mEncryptedEncryptionKey;
    /**
     * mTotalSize is the predicted ciphertext total for all items, and mSentSize is the plaintext
     * bytes read so far; their ratio drives progress.
     */
    private long mTotalSize;
    private long mSentSize;
    private Map<String, String> mRequestedItemIds; // (fieldId -> uuid) needed for identifying binary items in a recognition

    /**
     * Captures only the ticket and the requested ids; the items themselves are resolved later from
     * the database. Each infos entry must have string fieldId and uuid values, or a JSONException
     * reaches the factory methods, which report code 22018. If a fieldId repeats, the later uuid
     * wins.
     */
    private VRBinaryUpload(RRecognition recognition, JSONArray infos, String subpath, VRSubmitUpdateCB update, VRSubmitCompletionCB completion) throws JSONException {
        mTicket = recognition.getTicket();
        mItemValues = null;
        mItemTokens = null;
        mSentItems = 0;
        mSubpath = subpath;

        mUpdate = update;
        mCompletion = completion;
        mDidEndToEndRenewal = false;
        mEncryptionKey = null;
        mEncryptedEncryptionKey = null;
        mItemValues = new ArrayList<>();
        mItemTokens = new ArrayList<>();

        // populate with requested item ids so that we can identify binary items
        mRequestedItemIds = new HashMap<>();
        for (int i = 0; i < infos.length(); i++) {
            JSONObject item = infos.getJSONObject(i);
            mRequestedItemIds.put(item.getString("fieldId"), item.getString("uuid"));
        }
    }

    /**
     * Runs the whole upload on the calling thread, using the Realm the recognition belongs to, and
     * returns the result directly; no completion callback is set.
     */
    public static T4Response binaryUploadRecognition(RRecognition recognition, JSONArray infos, String subpath, VRSubmitUpdateCB update) {
        T4Response status;
        try {
            VRBinaryUpload task = new VRBinaryUpload(recognition, infos, subpath, update, null);
            status = task.syncUpload(recognition.getRealm());
            // The end-to-end key is released only when one was actually fetched. An upload with
            // nothing to send never fetches one.
            if (task.mEncryptionKey != null) {
                T4Command.releaseEnd2EndEncryptionKey("VRBinaryUpload:binaryUploadRecognition");
            }
        } catch (Exception e) {
            status = new T4Response(22018, e.getLocalizedMessage());
        }
        return status;
    }

    /**
     * The completion callback must not be null, because onPostExecute and onCancelled call it, as
     * does the error path here. A constructor failure is reported at once on the calling thread.
     */
    public static void binaryUploadRecognitionAsync(RRecognition recognition, JSONArray infos, String subpath, VRSubmitUpdateCB update, VRSubmitCompletionCB completion) {
        try {
            VRBinaryUpload task = new VRBinaryUpload(recognition, infos, subpath, update, completion);
            task.execute();
        } catch (Exception e) {
            completion.callback(new T4Response(22018, e.getLocalizedMessage()));
        }
    }

    /**
     * Sends item mSentItems. It requires that index to be in range and both key fields to be set,
     * and it returns the result for this item and all later ones.
     */
    private T4Response executeInternal() throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        String serverAddress = T4ID.getLicenseManager().getVRaoEndpoint();
        URL url = new URL(serverAddress);
        // Values are joined into the query without URL encoding.
        String parameters = "?sessionKey=" + T4Config.getSessionKey() + "&rid=" + this.mRecognitionId + "&tid=" + this.mItemTokens.get(this.mSentItems) + "&encryptionKey=" + mEncryptedEncryptionKey;

        // Was a sub-path required?
        if (mSubpath != null) {
            // Keeps only the protocol, host and port of the configured endpoint; its path and
            // query are replaced by the sub-path, or by the default upload path, plus the
            // parameters.
            url = new URL(url.getProtocol(), url.getHost(), url.getPort(), mSubpath + parameters);
        } else {
            url = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/Time4UserServices/services/user/vrao/mmUpload" + parameters);
        }
        // The same path serves as the multipart filename and as the file to read.
        String fileName = T4Utils.getLocalPathForDocument(mItemValues.get(mSentItems));

        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        // For integration licences, or when untrusted roots are allowed, the SDK's socket factory
        // and hostname verifier are installed. A plain HTTP connection fails the cast and is left
        // as it is.
        if (T4ID.getLicenseManager().getLicenseType() == T4LicenseType.INTEGRATION || T4ID.getLicenseManager().isSupportUntrustedSSLRoot()) {
            try {
                HttpsURLConnection sslCon = (HttpsURLConnection) con;
                sslCon.setSSLSocketFactory(T4Command.getIntegrationSSLSocketFactory());
                sslCon.setHostnameVerifier(T4Command.getIntegrationHostnameVerifier());
            } catch (ClassCastException ignored) {
            }
        }
        // SDK headers are applied first, so the Content-Type set below replaces any header of that
        // name.
        for (Map.Entry<String, String> entry : T4Command.getHeaderList().entrySet()) {
            con.setRequestProperty(entry.getKey(), entry.getValue());
        }
        con.setRequestMethod("POST");
        String boundary = "---------------------------14737809831466499882746641449";
        String contentType = "multipart/form-data; boundary=" + boundary + "; application/octet-string";
        con.setRequestProperty("Content-Type", contentType);
        con.setDoInput(true);
        con.setDoOutput(true);

        // The body is a single part named files: part headers, a blank line, the ciphertext, then
        // the closing boundary. Any failure disconnects before rethrowing.
        try (OutputStream outputStream = con.getOutputStream()) {
            outputStream.write(("--" + boundary + "\r\n").getBytes());
            outputStream.write(("Content-Disposition: form-data; name=\"files\"; filename=\"" + fileName + "\"\r\n").getBytes());
            outputStream.write(("Content-Type: application/octet-stream\r\n").getBytes());
            outputStream.write(("\r\n").getBytes());

            // A fresh cipher is set up for each item with the shared key and the configured IV, so
            // the server can decrypt each part on its own.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec skeySpec = new SecretKeySpec(mEncryptionKey, "AES");
            byte[] initialVector = T4Config.getInv();
            IvParameterSpec ivParameterSpec = new IvParameterSpec(initialVector);
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParameterSpec);

            byte[] buffer = new byte[65536];
            byte[] cipheredBuffer;

            try (FileInputStream fis = new FileInputStream(fileName)) {
                int read;
                // Reads in chunks of up to 64 KiB. update can return null or nothing while less
                // than a block is buffered, hence the checks; doFinal below emits the rest plus
                // the padding.
                while (fis.available() > 0) {
                    read = fis.read(buffer);
                    cipheredBuffer = cipher.update(buffer, 0, read);
                    if (cipheredBuffer != null && cipheredBuffer.length > 0)
                        outputStream.write(cipheredBuffer);
                    mSentSize += read;
                    // Progress compares plaintext read with padded size. For one 100-byte file the
                    // total is 112, so progress ends near 89.3 rather than 100.
                    publishProgress((double) 100 * (double) mSentSize / mTotalSize);
                }
            }
            cipheredBuffer = cipher.doFinal();
            if (cipheredBuffer != null && cipheredBuffer.length > 0)
                outputStream.write(cipheredBuffer);

            outputStream.write(("\r\n").getBytes());
            outputStream.write(("--" + boundary + "--\r\n").getBytes());
            outputStream.flush();
        } catch (Exception e) {
            con.disconnect();
            throw e;
        }

        // Cookies are stored unless the response is a 302 redirect.
        if (con.getResponseCode() != HttpURLConnection.HTTP_MOVED_TEMP) {
            String cookies = con.getHeaderField("Set-Cookie");
            if (cookies != null) {
                T4Command.updateCookie(cookies);
            }
        }

        // Response lines are joined with a carriage return. getInputStream throws for HTTP error
        // statuses, and syncUpload turns that into -102.
        StringBuilder sb = new StringBuilder();
        try {
            InputStream input = con.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(input));
            try {
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                    sb.append('\r');
                }
            } finally {
                br.close();
            }
        } finally {
            con.disconnect();
        }
        String responseJsonStr = sb.toString();

        // A body that isn't a JSON object leaves this null and yields -107, carrying the raw text.
        JSONObject responseJson = null;
        try {
            responseJson = new JSONObject(responseJsonStr);
        } catch (JSONException ignored) {
        }

        T4Response response;
        if (responseJson != null) {
            if (responseJson.has("error")) {
                try {
                    JSONObject errorJson = responseJson.getJSONObject("error");
                    int errorCode = errorJson.getInt("errorCode");
                    String errorMsg = errorJson.getString("errorMessage");
                    if (errorMsg == null)
                        errorMsg = "Error " + errorCode;

                    // The certificate is renewed and the upload retried only once
                    boolean shouldRenewAndRetry = !mDidEndToEndRenewal && (errorCode == T4Error.T4ID_ENDTOENDCERT_INVALID || errorCode == T4Error.T4ID_CIPHER_DECIPHER_ERR
                            || errorCode == T4Error.T4USER_ENDTOENDCERT_INVALID || errorCode == T4Error.T4USER_CIPHER_DECIPHER_ERR);

                    // Renewing replaces the stored certificate and re-encrypts the existing key
                    // under it. The same item is then resent, because mSentItems has not moved.
                    if (shouldRenewAndRetry) {
                        // renew end to end certificate
                        T4Config.removeEndToEndCertificate();
                        T4Response certificateStatus = T4Command.getEndToEndCertificateSync();
                        if (certificateStatus.hasError())
                            return certificateStatus;
                        mDidEndToEndRenewal = true;

                        // retry upload
                        byte[] certificateBytes = T4Config.getEndToEndCertificate();
                        if (mEncryptionKey == null) {
                            mEncryptionKey = T4Command.getEnd2EndEncryptionKey("vrBinaryUpload:executeInternal");
                        }
                        byte[] encryptedEncryptionKey = T4CryptoUtils.encryptEncryptionKey(certificateBytes, mEncryptionKey);
                        mEncryptedEncryptionKey = Hex.toHexString(encryptedEncryptionKey);

                        return executeInternal();
                    } else {
                        response = new T4Response(errorCode, errorMsg);
                    }
                } catch (JSONException e) {
                    // An error object without errorCode or errorMessage gives -2.
                    response = new T4Response(-2, e.getLocalizedMessage());
                }
            } else {
                boolean success;
                try {
                    // A reply with neither error nor success gives -2.
                    success = responseJson.getBoolean("success");
                } catch (JSONException e) {
                    return new T4Response(-2, e.getLocalizedMessage());
                }
                if (success) {
                    // Each success recurses for the next item, so the recursion is as deep as the
                    // number of items. The final call returns an empty T4Response as success.
                    mSentItems++;
                    if (mSentItems < mItemValues.size())
                        return executeInternal(); // run upload on next item
                    else
                        response = new T4Response();
                } else {
                    // success false gives -4000, and items after this one are not sent.
                    response = new T4Response(-4000, "Upload failed");
                }
            }
        } else {
            response = new T4Response(-107, responseJsonStr);
        }

        return response;
    }

    /**
     * Resets the key and size state, then checks that the ticket still has a stored recognition;
     * if it doesn't, returns -24.
     */
    private T4Response syncUpload(Realm realm) {
        mEncryptionKey = null;
        mEncryptedEncryptionKey = null;
        mTotalSize = 0;
        mSentSize = 0;

        // Is the recognition present?
        RRecognition recognition = RRecognition.objectForTicket(mTicket, realm);
        if (recognition == null) {
            return new T4Response(-24, "Recognition not found for ticket: " + mTicket);
        } else {
            mRecognitionId = recognition.getRecognitionId();
        }

        RealmList<RRecognitionItem> rItems = recognition.getRecognitionItems();

        // Collect requested binary items and compute total size
        for (int i = 0; i < rItems.size(); i++) {
            RRecognitionItem rItem = rItems.get(i);
            if (rItem != null) {
                VRInfoType type = VRInfoType.fromInt(rItem.getTemplateDataItem().getInfoType());
                if (type == VRInfoType.Picture || type == VRInfoType.Video || type == VRInfoType.Binary) {
                    String uuid = mRequestedItemIds.get(rItem.getTemplateDataItem().getParameterId());
                    if(uuid != null){ // requested item
                        mItemValues.add(rItem.getValue());
                        mItemTokens.add(uuid);
                        File file = new File(T4Utils.getLocalPathForDocument(rItem.getValue()));
                        if (file.length() != 0) {
                            long length = (file.length() + AES128_BLOCK_SIZE) / AES128_BLOCK_SIZE;
                            mTotalSize += length * AES128_BLOCK_SIZE;
                        }
                    }
                }
            }
        }

        // If nothing was requested, this succeeds without fetching a key or contacting the server.
        if(mItemValues.size() == 0)
            return new T4Response();

        // Get (possibly with renewal of) end to end certificate
        byte[] certificateBytes = T4Config.getEndToEndCertificate();
        try {
            if (certificateBytes == null) {
                T4Response token = T4Command.getEndToEndCertificateSync();
                if (token.hasError())
                    return token;
                certificateBytes = T4Config.getEndToEndCertificate();
                mDidEndToEndRenewal = true;
            }

            // run upload
            if (mEncryptionKey == null) {
                // The key is obtained once and shared by all items, including resends after
                // renewal.
                mEncryptionKey = T4Command.getEnd2EndEncryptionKey("vrBinaryUpload:doInBackground");
            }
            byte[] encryptedEncryptionKey = T4CryptoUtils.encryptEncryptionKey(certificateBytes, mEncryptionKey);
            mEncryptedEncryptionKey = Hex.toHexString(encryptedEncryptionKey);
            return executeInternal();
        } catch (Exception e) {
            // Any exception from obtaining the certificate or key, or from the upload itself,
            // becomes -102 with its message.
            return new T4Response(-102, e.getLocalizedMessage());
        }
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public void onCancelled() {
        // Cancellation reports -47 with an empty message.
        mCompletion.callback(new T4Response(-47, ""));
    }

    @Override
    public T4Response doInBackground(Void... voids) {
        // The worker thread opens and closes its own default Realm, since Realm instances are
        // confined to the thread that opened them.
        Realm realm = Realm.getDefaultInstance();
        T4Response status = syncUpload(realm);
        realm.close();
        return status;
    }

    @Override
    public void onPostExecute(T4Response status) {
        // Runs on the UI thread; it releases the key if one was fetched, then hands the status to
        // the completion callback.
        if (mEncryptionKey != null) {
            T4Command.releaseEnd2EndEncryptionKey("VRBinaryUpload:postExecute");
        }
        mCompletion.callback(status);
    }

    @Override
    public void onProgressUpdate(Double... values) {
        // The progress callback is optional; only the first published value is passed on.
        if (mUpdate != null)
            mUpdate.callback(values[0]);
    }
}
