/*
 * Models a company service identified by a service id plus a context node, fetched from the remote
 * API, kept in Realm as an RService row, and read back from that row. downloadService sends the
 * getCompanyServiceInfo request. If the reply carries no inline icon, it makes a second
 * getCompanyServiceIcon request for raw icon bytes. It then hands the reply JSON to the parsing
 * constructor, which applies defaults and saves the row through insertOrUpdate. getService reads a
 * saved row back through the lookup constructor. The public field-by-field constructor also saves
 * as soon as it is built. Every lookup and save matches rows on the "service|ctxNode" key string.
 */
package com.syvoto.time4eid.sdk.v2.models;

import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.syvoto.time4IDSDK.R;
import com.syvoto.time4eid.sdk.v2.T4ID;
import com.syvoto.time4eid.sdk.v2.database.RService;
import com.syvoto.time4eid.sdk.v2.enums.T4ProtectionType;
import com.syvoto.time4eid.sdk.v2.interfaces.T4DataResponseCallback;
import com.syvoto.time4eid.sdk.v2.interfaces.T4ResponseCallback;
import com.syvoto.time4eid.sdk.v2.interfaces.T4ResponseWithObjectCallback;
import com.syvoto.time4eid.sdk.v2.utils.SerializerClass;
import com.syvoto.time4eid.sdk.v2.utils.T4Command;
import com.syvoto.time4eid.sdk.v2.utils.T4Utils;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class T4Service {

    /**
     * Download remote service information
     *
     * @param serviceId             service Id
     * @param ctxNode               context Id
     * @param t4ResponseCallback    response callback
     */
    public static void downloadService(final String serviceId, final String ctxNode, final T4ResponseWithObjectCallback t4ResponseCallback) {
        JSONObject o;
        try {
            // paramsWithSession returns null when it cannot build the request; the callback then
            // gets -103 with a null service and nothing is sent.
            o = T4Command.paramsWithSession(false);
            if (o == null) {
                t4ResponseCallback.onResponseReceived(new T4Response(-103, "error while creating the request"), null);
                return;
            }
            // The first request asks for the medium icon size "M"; the fallback icon request below
            // asks for "L".
            o.put("ctxNode", ctxNode);
            o.put("iconSize", "M");
            o.put("service", serviceId);
            // The call is asynchronous and the method returns at once; every outcome, success or
            // failure, reaches t4ResponseCallback exactly once, with a null service on failure.
            T4Command.callApiForJsonResponseAsync(T4Command.T4USER_ENDPOINT, "getCompanyServiceInfo", o, null, new T4ResponseCallback() {
                @Override
                public void onResponseReceived(T4Response response) {
                    try {
                        // A server error is passed on unchanged, with no service built and nothing
                        // written to the database.
                        if (response.hasError()) {
                            t4ResponseCallback.onResponseReceived(response, null);
                        }
                        else {
                            // A malformed body throws JSONException here, which the catch below
                            // turns into a -103 response.
                            JSONObject j = new JSONObject(response.getResponse());
                            // isNull is true both for a missing key and for an explicit JSON null,
                            // so either case leads to the icon download.
                            String iconData = (!j.isNull("icon")) ? j.getString("icon") : null;
                            // With no inline icon, a second request fetches the icon as raw bytes;
                            // the parsed info reply j is captured and used only once that second
                            // reply arrives.
                            if (T4Utils.isBlank(iconData)) {
                                // A fresh params object is built for the second call, with the
                                // same null check as the first.
                                JSONObject oi = T4Command.paramsWithSession(false);
                                if (oi == null) {
                                    t4ResponseCallback.onResponseReceived(new T4Response(-103, "error while creating the request"), null);
                                    return;
                                }
                                oi.put("ctxNode", ctxNode);
                                oi.put("iconSize", "L");
                                oi.put("service", serviceId);
                                // This variant delivers a byte buffer instead of a JSON body,
                                // which is why it uses a T4DataResponseCallback.
                                T4Command.callApiForComplexContentAsync(T4Command.T4USER_ENDPOINT, "getCompanyServiceIcon", oi, new T4DataResponseCallback() {
                                    @Override
                                    public void onResponseReceived(T4DataResponse t4DataResponse) {
                                        if (t4DataResponse.hasError()) {
                                            // When the icon download fails, its code and message
                                            // are reported and the info reply already received is
                                            // dropped, so no service is saved.
                                            t4ResponseCallback.onResponseReceived(new T4Response(t4DataResponse.getErrorCode(), t4DataResponse.getErrorMessage()), null);
                                        }
                                        else {
                                            T4Service service;
                                            try {
                                                // Passing the raw bytes makes the constructor use
                                                // them instead of the inline icon; the constructor
                                                // also saves the row before returning.
                                                service = new T4Service(j, serviceId, ctxNode, t4DataResponse.getDataBuffer());
                                            } catch (IllegalArgumentException e) {
                                                Log.e(TAG, "getCompanyServiceInfo reply error: " + e.getMessage(), e);
                                                t4ResponseCallback.onResponseReceived(new T4Response(-103, e.getLocalizedMessage()), null);
                                                return;
                                            }
                                            // On success the caller gets the original info
                                            // response, not the icon response, together with the
                                            // new service.
                                            t4ResponseCallback.onResponseReceived(response, service);
                                        }
                                    }
                                });
                            }
                            else {
                                T4Service service;
                                try {
                                    // A null rawIcon tells the constructor to decode the inline
                                    // base64 icon that was found non-blank above.
                                    service = new T4Service(j, serviceId, ctxNode, null);
                                } catch (IllegalArgumentException e) {
                                    Log.e(TAG, "getCompanyServiceInfo reply error: " + e.getMessage(), e);
                                    t4ResponseCallback.onResponseReceived(new T4Response(-103, e.getLocalizedMessage()), null);
                                    return;
                                }
                                t4ResponseCallback.onResponseReceived(response, service);
                            }
                        }
                    } catch (JSONException e) {
                        // Catches JSON errors from parsing the reply or from filling the second
                        // request's params.
                        Log.e(T4Service.class.getName(), "getCompanyServiceInfo request creation error: " + e.getMessage(), e);
                        t4ResponseCallback.onResponseReceived(new T4Response(-103, e.getLocalizedMessage()), null);
                    }
                }
            });
        } catch (JSONException e) {
            // Reached only when filling the first request's params fails.
            Log.e(T4Service.class.getName(), "getCompanyServiceInfo request creation error: " + e.getMessage(), e);
            t4ResponseCallback.onResponseReceived(new T4Response(-103, e.getLocalizedMessage()), null);
        }
    }

    /**
     * Get a locally stored service
     *
     * @param serviceId             service Id
     * @param ctxNode               context Id
     * @return                      the service, null if blank ids or not found
     */
    public static T4Service getService(String serviceId, String ctxNode) {
        // Blank ids return null before any database access.
        if (T4Utils.isBlank(serviceId) || T4Utils.isBlank(ctxNode))
            return null;
        try {
            // The lookup constructor throws when no unique row exists; that case is logged and
            // mapped to null here.
            return new T4Service(serviceId, ctxNode);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    // ------------------------------------------------------------------------------------ //
    // private members
    // ------------------------------------------------------------------------------------ //

    private static final String TAG = T4Service.class.getName();

    private String              service;                // service id
    private String              ctxNode;                // context id
    private String              serviceDescription;     // service description
    private String              serviceLabel;           // service label
    private String              companyUrl;             // company url
    private String              domain;                 // domain
    private String              iconContentType;        // store icon image content type
    private String              color;                  // cached company color (HEX)
    private String              hash;                   // cached hash
    /**
     * insertOrUpdate calls toInt on this, so it must be set before any save.
     */
    private T4ProtectionType    minProtection;          // min token protection for this service
    /**
     * Defaults to 4 when the server reply gives no value.
     */
    private int                 minPinLength;           // min pin length
    private boolean             requireTouchId;         // is touch id required
    private T4Bitmap            icon;                   // cached icon image


    // ------------------------------------------------------------------------------------ //
    // service ID + context node ID (database unique key)
    // ------------------------------------------------------------------------------------ //

    private String getServiceKey() {
        // For service "abc" and ctxNode "n1" the key is "abc|n1"; because this is string
        // concatenation, a null part appears as the text "null".
        return service + "|" + ctxNode;
    }

    // ---------------------------------------------------------------------------------------- //
    // find/findAll
    // ---------------------------------------------------------------------------------------- //

    private RService find(Realm realm) {
        // Zero matches and also more than one match both return null, so duplicate rows read as
        // not found. The returned row is tied to the given realm and must be read before that
        // realm is released.
        RealmResults<RService> r = realm.where(RService.class).equalTo("serviceKey", getServiceKey()).findAll();
        if (r == null || r.isEmpty() || r.size() > 1)
            return null;
        RService x = r.first();
        return x;
    }

    private ArrayList<RService> findAll(Realm realm) {
        // Returns a new list, empty when there are no rows, and never null.
        ArrayList<RService> services = new ArrayList<RService>();
        RealmResults<RService> r = realm.where(RService.class).findAll();
        if (r == null || r.isEmpty())
            return services;
        services.addAll(r);
        return services;
    }

    // -------------------------------------------------------------------------------------- //
    // create or update
    // -------------------------------------------------------------------------------------- //

    private boolean insertOrUpdate() {

        Realm realm = T4ID.getRealm();
        // The lookup runs before beginTransaction; a row found here is then updated inside the
        // transaction.
        RService rs = realm.where(RService.class).equalTo("serviceKey", getServiceKey()).findFirst();
        realm.beginTransaction();

        // No existing row for the key means a new one is created, which must happen inside the
        // open transaction.
        if (rs == null)
            rs = realm.createObject(RService.class);

        rs.setService(service);
        rs.setCtxNode(ctxNode);
        rs.setServiceKey(getServiceKey());
        // Null strings are stored as empty strings. A value saved as null, for example color,
        // comes back as "" rather than null when read through getService.
        rs.setServiceDescription((serviceDescription == null) ? "" : serviceDescription);
        rs.setServiceLabel((serviceLabel == null) ? "" : serviceLabel);
        rs.setCompanyUrl((companyUrl == null) ? "" : companyUrl);
        rs.setDomain((domain == null) ? "" : domain);
        rs.setIconContentType((iconContentType == null) ? "" : iconContentType);
        rs.setColor((color == null) ? "" : color);
        rs.setHash((hash == null) ? "" : hash);
        rs.setMinProtection(minProtection.toInt());
        rs.setRequireTouchId(requireTouchId);
        rs.setMinPinLength(minPinLength);
        // The icon is written only when a decoded bitmap exists. On an update without one, the
        // icon already stored in the row is left as it was.
        if (icon != null && icon.getBitmap() != null)
            rs.setIcon(SerializerClass.serializeObject(icon));

        // Commit comes before release so the changes are saved before the realm is handed back.
        realm.commitTransaction();
        T4ID.releaseRealm(realm);

        // Returns true on every path that reaches here; the callers above ignore the result.
        return true;
    }


    // ------------------------------------------------------------------------------------ //
    // override object
    // ------------------------------------------------------------------------------------ //

    @Override
    public boolean equals(Object o) {
        // Equality uses only service and ctxNode, the same pair that forms the database key; all
        // other fields are ignored.
        if (!(o instanceof T4Service))
            return false;
        T4Service other = (T4Service) o;
        return service.equals(other.getService()) && ctxNode.equals(other.getCtxNode());
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal services share a hash code.
        return 31 * service.hashCode() + ctxNode.hashCode();
    }

    /**
     * Get the service color
     *
     * @return icon color - null if not available
     */
    public String getColor() {
        // Upper-cased when it comes from JSON or from the database, but stored as passed when set
        // through the public constructor.
        return color;
    }

    // ------------------------------------------------------------------------------------ //
    // getters
    // ------------------------------------------------------------------------------------ //

    /**
     * Get the company url
     *
     * @return company url
     */
    public String getCompanyUrl() {
        return companyUrl;
    }

    /**
     * Get context node for this service
     *
     * @return context node
     */
    public String getCtxNode() {
        return ctxNode;
    }

    /**
     * Get the domain info
     *
     * @return domain
     */
    public String getDomain() {
        return domain;
    }

    /**
     * Get icon
     *
     * @return T4Bitmap icon
     */
    public T4Bitmap getIcon() {
        return icon;
    }

    /**
     * Get pin lenght
     *
     * @return pin lenght
     */
    public int getMinPinLength() {
        return minPinLength;
    }

    /**
     * Get min protection for this service
     *
     * @return min protection
     */
    public T4ProtectionType getMinProtection() {
        return minProtection;
    }

    /**
     * Get service desription
     *
     * @return service desription
     */
    public String getServiceDescription() {
        return serviceDescription;
    }

    /**
     * Get service label
     *
     * @return service label
     */
    public String getServiceLabel() {
        return serviceLabel;
    }

    /**
     * Get service id
     *
     * @return service id
     */
    public String getService() {
        return service;
    }

    /**
     * Get required Touch Id flag
     *
     * @return touch id required
     */
    public boolean isRequireTouchId() {
        return requireTouchId;
    }

    // ------------------------------------------------------------------------------------------ //
    // constructors
    // ------------------------------------------------------------------------------------------ //

    private T4Service(String serviceId, String context) throws IllegalArgumentException {
        // Both ids must be set before find, because find builds its key from them.
        service = serviceId;
        ctxNode = context;
        Realm realm = T4ID.getRealm();
        RService rs = find(realm);
        // The realm is released before throwing, so a failed lookup does not keep it open.
        if (rs == null) {
            String s = "Service " + service + " does not exist!";
            Log.e(TAG, s);
            T4ID.releaseRealm(realm);
            throw new IllegalArgumentException(s);
        }
        domain = rs.getDomain();
        serviceDescription = rs.getServiceDescription();
        // Reverses the SerializerClass serialization that insertOrUpdate applies when it saves the
        // icon.
        icon = (rs.getIcon() != null) ? (T4Bitmap)SerializerClass.deserializeObject(rs.getIcon()) : null;
        iconContentType = rs.getIconContentType();
        hash = rs.getHash();
        companyUrl = rs.getCompanyUrl();
        serviceLabel = rs.getServiceLabel();
        minPinLength = rs.getMinPinLength();
        minProtection = T4ProtectionType.fromInt(rs.getMinProtection());
        requireTouchId = rs.isRequireTouchId();
        // For example, a stored "ff8800" is read as "FF8800"; a null stays null.
        color = (rs.getColor() == null) ? null : rs.getColor().toUpperCase();
        // Released only after every field is copied, because rs stays bound to this realm.
        T4ID.releaseRealm(realm);
    }

    /**
     * Parses a getCompanyServiceInfo reply, fills the fields, and saves the row. Any
     * JSONException, including the one thrown for an unsupported protection type, is rethrown as
     * IllegalArgumentException.
     */
    private T4Service(JSONObject j, String serviceId, String context, byte[] rawIcon) {
        try {
            service = serviceId;
            ctxNode = context;
            domain = (!j.isNull("domain")) ? j.getString("domain") : null;
            serviceDescription = (!j.isNull("description")) ? j.getString("description") : null;
            // Raw bytes take priority over the inline base64 icon. If decoding fails, the icon
            // stays null and parsing carries on.
            if (rawIcon == null) {
                String iconData = (!j.isNull("icon")) ? j.getString("icon") : null;
                setIconFromBase64(iconData);
            }
            else
                setIconFromByteArray(rawIcon);
            // The server color is upper-cased, so "ab12cd" is kept as "AB12CD".
            color = (!j.isNull("bgColor")) ? j.getString("bgColor").toUpperCase() : null;
            iconContentType = (!j.isNull("contentType")) ? j.getString("contentType") : null;
            companyUrl = (!j.isNull("companyUrl")) ? j.getString("companyUrl") : null;
            hash = (!j.isNull("hash")) ? j.getString("hash") : null;
            serviceLabel = (!j.isNull("serviceLabel")) ? j.getString("serviceLabel") : null;

            // Without an attributes object, the three defaults apply: protection NONE, PIN length
            // 4, and no touch requirement.
            if (!j.isNull("attributes")) {
                JSONObject attributes = j.getJSONObject("attributes");
                if (!attributes.isNull("TOKEN_PROTECTION")) {
                    // fromInt returns null for an unknown code, and that case falls back to NONE
                    // below.
                    T4ProtectionType p = T4ProtectionType.fromInt(attributes.getInt("TOKEN_PROTECTION"));
                    if (p != null) {
                        // Thrown as a JSONException so that the shared catch turns it into an
                        // IllegalArgumentException and downloadService reports -103.
                        if (p == T4ProtectionType.T4_PROTECTION_USERSELECT)
                            throw new JSONException("Protection Type T4_PROTECTION_USERSELECT not supported");
                        minProtection = p;
                    }
                    else
                        minProtection = T4ProtectionType.T4_PROTECTION_NONE;
                }
                else
                    minProtection = T4ProtectionType.T4_PROTECTION_NONE;
                if (!attributes.isNull("MIN_PIN_LEN"))
                    minPinLength = attributes.getInt("MIN_PIN_LEN");
                else
                    minPinLength = 4;
                // Any nonzero integer counts as required; only 0 means not required.
                if (!attributes.isNull("REQUIRE_TOUCHID"))
                    requireTouchId = (attributes.getInt("REQUIRE_TOUCHID") != 0);
                else
                    requireTouchId = false;
            }
            else {
                minProtection = T4ProtectionType.T4_PROTECTION_NONE;
                minPinLength = 4;
                requireTouchId = false;
            }
            // Saving happens last, so a parse error anywhere above leaves the database unchanged.
            insertOrUpdate();
        } catch (JSONException e) {
            Log.e(TAG, "Service parse error: " + e.getMessage(), e);
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public T4Service(
            String serviceId, String ctxNode, String serviceDescription, String serviceLabel, String companyUrl, String domain,
            String iconContentType, String color, String hash, int minPinLength, T4ProtectionType minProtectionType,
            T4Bitmap icon) {

            // A null service id or label is replaced by the localized unknown_service string,
            // which needs the application context from T4ID.
            this.service = (serviceId == null) ? T4ID.getApplicationContext().getResources().getString(R.string.unknown_service) : serviceId;
            this.serviceLabel = (serviceLabel == null) ? T4ID.getApplicationContext().getResources().getString(R.string.unknown_service) : serviceLabel;
            this.ctxNode = ctxNode;
            this.serviceDescription = serviceDescription;
            this.companyUrl = companyUrl;
            this.domain = domain;
            this.iconContentType = iconContentType;
            this.color = color;
            this.hash = hash;
            this.minPinLength = minPinLength;
            this.minProtection = minProtectionType;
            this.icon = icon;
            // This constructor has no touch parameter, so the flag is always saved as false.
            this.requireTouchId = false;
            // Saves at once; a null ctxNode gives a key like "abc|null".
            insertOrUpdate();
    }

    // ------------------------------------------------------------------------------------ //
    // icon
    // ------------------------------------------------------------------------------------ //

    /**
     * Set icon from base64 string
     *
     * @param rawIcon           raw icon
     * @return                  true on success, false otherwise
     */
    public boolean setIconFromBase64(String rawIcon) {
        try {
            // A blank input returns false and leaves any existing icon untouched.
            if (T4Utils.isBlank(rawIcon))
                return false;
            // Android's Base64.decode throws IllegalArgumentException on malformed input, which
            // the catch below turns into false.
            byte[] bytes = Base64.decode(rawIcon, Base64.DEFAULT);
            // An existing T4Bitmap is reused by replacing its bitmap.
            // BitmapFactory.decodeByteArray returns null for bytes it cannot decode, and
            // insertOrUpdate then skips storing the icon.
            if (icon == null) {
                icon = new T4Bitmap(bytes, 0, bytes.length);
            }
            else {
                icon.bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
            return true;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Service icon error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Set icon from byte array
     *
     * @param rawIcon           raw icon
     * @return                  true on success, false otherwise
     */
    public boolean setIconFromByteArray(byte[] rawIcon) {
        // Only null is rejected up front; an empty array is passed on to the decoder.
        if (rawIcon == null)
            return false;
        try {
            if (icon == null)
                icon = new T4Bitmap(rawIcon, 0, rawIcon.length);
            else
                icon.bitmap = BitmapFactory.decodeByteArray(rawIcon, 0, rawIcon.length);
            return true;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Service icon error: " + e.getMessage());
            return false;
        }
    }
}
