/*
 * Converts recognition objects and their items into React Native WritableMap trees for the
 * JavaScript side, and writes values edited in JavaScript back onto the locally stored recognition
 * found by its ticket. The small add…ForKeyMap helpers write a JS null when the source value is
 * missing, so those keys are still present for the JavaScript reader. Images become Base64 PNG
 * text and dates become minute-precision UTC strings. A separate clipboard helper returns a pasted
 * plain-text URI only when its host matches one of the license manager's two endpoint hosts or
 * shares their parent domain. All members are static and share no mutable state.
 */
package com.syvoto.VirtualRAO;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.syvoto.time4eid.sdk.v2.T4ID;
import com.syvoto.time4eid.sdk.v2.T4LicenseManager;
import com.syvoto.time4eid.sdk.v2.models.T4Bitmap;
import com.syvoto.time4eid.sdk.v2.models.T4User;
import com.syvoto.time4eid.virtualrao.VRRecognition;
import com.syvoto.time4eid.virtualrao.VRRecognitionItem;
import com.syvoto.time4eid.virtualrao.enums.VRProductType;
import com.syvoto.time4eid.virtualrao.enums.VRRecStatus;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless holder of static helpers; TAG is used only by the clipboard logging, while the JSON
 * helpers log under their own literal tag.
 */
public class Time4IDUtils {
    private static final String TAG = "Time4IDUtils";

    /**
     * Builds the full recognition map: scalar fields, ISO dates, enum values as ints, every
     * recognition item in list order under "data", and the icon as Base64. getStatus(),
     * getRecognitionMode() and getRecognitionItems() must be non-null, because their results are
     * dereferenced directly without a null check.
     */
    public static WritableMap getMapRappresentationFromRecognition(VRRecognition rec){
        WritableMap vrRecogindtionValue = Arguments.createMap();

        addStringValueForKeyMap(vrRecogindtionValue, "description", rec.getDescription());
        addStringValueForKeyMap(vrRecogindtionValue, "providerName", rec.getProviderName());
        addStringValueForKeyMap(vrRecogindtionValue, "providerLabel", rec.getProviderLabel());
        addStringValueForKeyMap(vrRecogindtionValue, "officeName", rec.getOfficeName());
        addStringValueForKeyMap(vrRecogindtionValue, "officeLabel", rec.getOfficeLabel());
        addStringValueForKeyMap(vrRecogindtionValue, "language", rec.getLanguage());
        addStringValueForKeyMap(vrRecogindtionValue, "ticket", rec.getTicket());
        addStringValueForKeyMap(vrRecogindtionValue, "recognitionId", rec.getRecognitionId());
        vrRecogindtionValue.putInt("status",rec.getStatus().toInt());
        addDateValueForKeyMap(vrRecogindtionValue, "startDate", rec.getStartDate());
        addDateValueForKeyMap(vrRecogindtionValue, "updateDate", rec.getUpdateDate());
        // A missing product type is sent as QCS, so the JavaScript side always receives an int
        // under "productType".
        if (rec.getProductType() != null) {
            vrRecogindtionValue.putInt("productType", rec.getProductType().toInt());
        }else{
            vrRecogindtionValue.putInt("productType", VRProductType.QCS.toInt());
        }

        vrRecogindtionValue.putInt("recognitionMode",rec.getRecognitionMode().toInt());
        vrRecogindtionValue.putInt("sections", rec.getSections());
        addStringValueForKeyMap(vrRecogindtionValue, "userGivenName", rec.getUserGivenName());
        addStringValueForKeyMap(vrRecogindtionValue, "userSurname", rec.getUserSurname());
        addStringValueForKeyMap(vrRecogindtionValue, "userEmail", rec.getUserEmail());
        WritableArray recognitionItemsMap = Arguments.createArray();
        for (VRRecognitionItem ri : rec.getRecognitionItems()) {
            WritableMap riMap = getMapRappresentationFromRecognitionItem(ri);
            recognitionItemsMap.pushMap(riMap);
        }
        vrRecogindtionValue.putArray("data",recognitionItemsMap);
        addImageForKeyMap(vrRecogindtionValue, "icon",  rec.getIcon());

        return vrRecogindtionValue;
    }

    /**
     * Item ids go out under "parameterId", the same key that the
     * recognitionUpdatedFromDictionaryValue overloads later search on to match edited entries back
     * to local items. Section number and index are nested in their own "section" map.
     */
    public static WritableMap getMapRappresentationFromRecognitionItem(VRRecognitionItem ri){
        WritableMap riMapValue = Arguments.createMap();
        addStringValueForKeyMap(riMapValue,"parameterId",ri.getItemId());
        addStringValueForKeyMap(riMapValue,"name",ri.getName());
        addStringValueForKeyMap(riMapValue,"desc",ri.getDescription());
        addStringValueForKeyMap(riMapValue,"value",ri.getValue());
        riMapValue.putInt("status",ri.getStatus().toInt());
        WritableMap riSectionMapValue = Arguments.createMap();
        riSectionMapValue.putInt("number", ri.getSectionNumber());
        riSectionMapValue.putInt("index", ri.getSectionIndex());
        riMapValue.putMap("section",riSectionMapValue);
        riMapValue.putInt("dataType",ri.getDataType().toInt());
        riMapValue.putInt("infoType", ri.getInfoType().toInt());
        riMapValue.putInt("flag", ri.getFlag());
        riMapValue.putBoolean("isMandatory", ri.isMandatory());
        addStringValueForKeyMap(riMapValue,"videoRequired",ri.getVideoRequiredItemId());
        // A forced position of -1 means none and is sent as null rather than as -1.
        int position = ri.getVideoForcedPosition();
        if( position != -1)
            riMapValue.putInt("position",position);
        else
            riMapValue.putNull("position");
        addChoiceAnswersForKeyMap(riMapValue,"choiceAnswers",ri.getChoiceAnswers());
        addWeblinksForKeyMap(riMapValue,"weblinks",ri.getWebLinks());
        // Width and height keys are filled together with the image, so all three are either set or
        // all three null.
        addImageWithSizeForKeyMap(riMapValue,"sampleImage","sampleWidth", "sampleHeight", ri.getSampleImage());
        addStringValueForKeyMap(riMapValue,"rejectionDescription",ri.getRejectionDesctiption());
        riMapValue.putInt("visibility",ri.getVisibility().toInt());
        addRulesForKeyMap(riMapValue,"rules",ri.getRule());

        return riMapValue;
    }

    /**
     * Only the username is taken from the user; "rememberMe" is always written as true.
     */
    public static WritableMap getMapRappresentationFromUser(T4User user){
        WritableMap userMapValue = Arguments.createMap();
        userMapValue.putString("username",user.getUsername());
        userMapValue.putBoolean("rememberMe",true);
        return userMapValue;
    }

    /**
     * Both a missing wrapper and a wrapper without a bitmap produce null. The same map is returned
     * to allow chaining.
     */
    public static WritableMap addImageForKeyMap(WritableMap m, String key, T4Bitmap value){
        if (value == null) {
            m.putNull(key);
        }else if (value.getBitmap() == null) {
            m.putNull(key);
        }else {
            m.putString(key, convertBitmpToBase64(value.getBitmap()));
        }
        return m;
    }

    public static WritableMap addImageWithSizeForKeyMap(WritableMap m, String key, String key_width, String key_height, Bitmap value){
        if (value == null) {
            m.putNull(key);
            m.putNull(key_width);
            m.putNull(key_height);
        }else {
            m.putString(key, convertBitmpToBase64(value));
            m.putInt(key_width, value.getWidth());
            m.putInt(key_height, value.getHeight());
        }
        return m;
    }

    public static void addStringValueForKeyMap(WritableMap m, String key, String value){
        if (value == null)
            m.putNull(key);
        else
            m.putString(key,value);
    }

    public static void addListValueForKeyMap(WritableMap m, String key, List value){
        if (value == null)
            m.putNull(key);
        else
            m.putArray(key,Arguments.fromList(value));
    }

    /**
     * Each element's toString() is parsed as a JSON object that must contain "value" and "label".
     * Elements that fail are logged and dropped, so the array can be shorter than the list: two
     * elements, one valid and one not JSON, give an array of one map.
     */
    public static void addChoiceAnswersForKeyMap(WritableMap m, String key, List value){
        if (value == null)
            m.putNull(key);
        else {
            WritableArray ca = Arguments.createArray();
            for (Object s : value) {
                JSONObject choiceAnswer = null;
                String a = s.toString();
                try {
                    choiceAnswer = new JSONObject(a);
                    WritableMap map =  Arguments.createMap();
                    map.putString("value", choiceAnswer.getString("value"));
                    map.putString("label", choiceAnswer.getString("label"));
                    ca.pushMap(map);
                } catch (JSONException e) {
                    Log.d("time4idutils","choice answer with unvalid format");
                }
            }

            m.putArray(key,ca);
        }
    }

    /**
     * Unlike choice answers, weblinks have no fixed schema: every key of each JSON object is
     * copied across as a string. An element that is not a JSON object is logged and left out.
     */
    public static void addWeblinksForKeyMap(WritableMap m, String key, List value){
        if (value == null)
            m.putNull(key);
        else {
            WritableArray ca = Arguments.createArray();
            for (Object s : value) {
                JSONObject choiceAnswer = null;
                String a = s.toString();
                try {
                    choiceAnswer = new JSONObject(a);
                    WritableMap map = Arguments.createMap();
                    Iterator<String> keyItr = choiceAnswer.keys();
                    while (keyItr.hasNext()) {
                        String k = keyItr.next();
                        map.putString(k,choiceAnswer.getString(k));
                    }
                    ca.pushMap(map);
                } catch (JSONException e) {
                    Log.d("time4idutils","choice answer with invalid format");
                }
            }

            m.putArray(key,ca);
        }
    }

    /**
     * A rule needs "condition", "fail", "success" and a "parameterId" array; if any one is missing
     * or has the wrong shape, the whole rule is skipped instead of sent partially filled.
     */
    public static void addRulesForKeyMap(WritableMap m, String key, List<String> value){
        if (value == null)
            m.putNull(key);
        else {
            WritableArray rl = Arguments.createArray();
            for (String s : value) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(s);
                    WritableMap map =  Arguments.createMap();
                    map.putString("condition", jsonObject.getString("condition"));
                    map.putString("fail", jsonObject.getString("fail"));
                    map.putString("success", jsonObject.getString("success"));
                    JSONArray pids =jsonObject.getJSONArray("parameterId");
                    WritableArray pidsArr = Arguments.createArray();
                    for(int i = 0; i < pids.length(); i++){
                        pidsArr.pushString(pids.getString(i));
                    }
                    map.putArray("parameterId",pidsArr);
                    rl.pushMap(map);
                } catch (JSONException e) {
                    Log.d("time4idutils","rules with invalid format");
                }
            }

            m.putArray(key,rl);
        }
    }

    /**
     * Dates travel as strings because WritableMap has no date type.
     */
    public static void addDateValueForKeyMap(WritableMap m, String key, Date value){
        if (value == null)
            m.putNull(key);
        else
            m.putString(key,dateToISO8601UTC(value));

    }

    /**
     * The pattern stops at minutes and appends a literal Z, so seconds are dropped: a time of
     * 14:05:59 UTC renders as "…T14:05Z". A new formatter is built on each call, so no
     * SimpleDateFormat instance is shared between threads.
     */
    public static String dateToISO8601UTC(Date date) {

        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
        df.setTimeZone(tz);
        return df.format(date);
    }

    /**
     * Linear scan returning the index of the first map whose string under key equals stringValue,
     * or -1 when none does; maps lacking the key are skipped.
     */
    public static int findStringValueForKeyInReadableArray(ReadableArray j, String key, String stringValue){
        int index = -1;
        for(int i = 0; i < j.size(); i++){
            ReadableMap o = j.getMap(i);
            if(o.hasKey(key)){
                String value = o.getString(key);
                if(value.equals(stringValue)){
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Looks up the local recognition by ticket and updates it in place, returning that same
     * object. Each local item is matched to a JS entry by "parameterId"; local items with no entry
     * keep their value, and JS entries with no local item are ignored. Values are always stored as
     * strings.
     */
    public static VRRecognition recognitionUpdatedFromDictionaryValue(ReadableMap jRecognition){
        String ticket = jRecognition.getString("ticket");
        ReadableArray jRecognitionItems = jRecognition.getArray("data");
        VRRecognition recognition = VRRecognition.getLocalRecognitionForTicket(ticket);
        List<VRRecognitionItem> items = recognition.getRecognitionItems();
        for(int i=0; i< items.size(); i++){
            VRRecognitionItem item = items.get(i);
            int jRecognitionItemsIndex = findStringValueForKeyInReadableArray(jRecognitionItems, "parameterId", item.getItemId());
            if (jRecognitionItemsIndex != -1) {
                ReadableMap itemJson = jRecognitionItems.getMap(jRecognitionItemsIndex);
                // 2.0 is both the default and the skip marker: an entry without
                // "calculatedVisibility", or with it equal to 2, is not written back. With 1.0 the
                // value is copied.
                Double visibilityCalc = 2.0;
                if(itemJson.hasKey("calculatedVisibility"))
                    visibilityCalc = itemJson.getDouble("calculatedVisibility");
                if (visibilityCalc != 2.0) {
                    // Only String, Number, Boolean and Null are handled; Map and Array values fall
                    // through the switch and leave the item unchanged.
                    ReadableType type = itemJson.getType("value");
                    switch (type) {
                        case String:
                            item.setValue(itemJson.getString("value"));
                            break;
                        case Number:
                            // getDouble normally succeeds, so a JS 3 is stored as "3.0"; the int
                            // path runs only if reading as a double throws.
                            try {
                                Double value = itemJson.getDouble("value");
                                item.setValue(value.toString());
                            }catch (Exception e){
                                int value = itemJson.getInt("value");
                                item.setValue(String.valueOf(value));
                            }
                            break;
                        // Booleans are stored as the literal strings "true" and "false".
                        case Boolean:
                            boolean b = itemJson.getBoolean("value");
                            String value;
                            if(b){
                                value = "true";
                            }else{
                                value = "false";
                            }
                            String value2 = value;
                            item.setValue(value2);
                            break;
                        case Null:
                            item.setValue(null);
                            break;
                    }
                }
            }
        }

        return recognition;
    }

    /**
     * Same matching as the other overload, but without the calculatedVisibility filter: every
     * matched entry is written, and the given status is passed with each value.
     */
    public static VRRecognition recognitionUpdatedFromDictionaryValue(ReadableMap jRecognition, VRRecStatus status){
        String recognitionTicket = jRecognition.getString("ticket");
        ReadableArray data = jRecognition.getArray("data");
        VRRecognition recognition = VRRecognition.getLocalRecognitionForTicket(recognitionTicket);
        List<VRRecognitionItem> recognitionItems = recognition.getRecognitionItems();
        for(int i=0; i< recognitionItems.size(); i++){
            VRRecognitionItem item = recognitionItems.get(i);
            int jRecognitionItemsIndex = findStringValueForKeyInReadableArray(data, "parameterId", item.getItemId());
            if (jRecognitionItemsIndex != -1) {
                ReadableMap jRecognitionItem = data.getMap(jRecognitionItemsIndex);
                ReadableType type = jRecognitionItem.getType("value");
                switch (type) {
                    case String:
                        item.setValue(jRecognitionItem.getString("value"),status);
                        break;
                    case Number:
                        try {
                            Double value = jRecognitionItem.getDouble("value");
                            item.setValue(value.toString(),status);
                        }catch (Exception e){
                            int value = jRecognitionItem.getInt("value");
                            item.setValue(String.valueOf(value),status);
                        }
                        break;
                    case Boolean:
                        boolean b = jRecognitionItem.getBoolean("value");
                        String value;
                        if(b){
                            value = "true";
                        }else{
                            value = "false";
                        }
                        item.setValue(value,status);
                        break;
                    case Null:
                        item.setValue(null,status);
                        break;
                }

            }
        }

        return recognition;
    }

    /**
     * PNG is lossless, so the quality argument of 100 has no effect on the output. Base64.DEFAULT
     * wraps lines, so long images yield text with embedded newlines.
     */
    public static String convertBitmpToBase64(Bitmap bitmap ) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream .toByteArray();
        String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);
        return encoded;
    }

    /**
     * Produces one line per item, as the item id followed by its data type name, for logging.
     */
    public static String debugRecognitionDataTypes(VRRecognition rec){
        final StringBuilder sb = new StringBuilder();
        for (VRRecognitionItem ri : rec.getRecognitionItems()) {
            sb.append(ri.getItemId() + " " + ri.getDataType().toString() + "\n");
        }
        return sb.toString();
    }


    /**
     * Returns null on every failed step: no clipboard, no clip, a clip not marked as plain text,
     * no first item or no text. Only the first clip item is read.
     */
    public static Uri getUriFromClipboard(final Context context) {
        final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) return null;
        if (!clipboard.hasPrimaryClip()) return null;
        final ClipDescription clipDescription = clipboard.getPrimaryClipDescription();
        if (clipDescription == null) return null;
        if (!clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) return null;
        final ClipData clipData = clipboard.getPrimaryClip();
        if (clipData == null) return null;
        final ClipData.Item clipItem = clipData.getItemAt(0);
        if (clipItem == null) return null;
        final CharSequence pasteData = clipItem.getText();
        if (pasteData == null) return null;
        final Uri pasteURU = Uri.parse(pasteData.toString());

        if (pasteURU == null) return null;


        // Endpoint hosts are taken from the license manager on each call, so the accepted hosts
        // follow its current configuration.
        final T4LicenseManager lm = T4ID.getLicenseManager();

        final Uri endpointEIDURU = Uri.parse(lm.getTime4eidEndpoint());
        final String pasteHostPrefix = pasteURU.getHost();

        if (pasteHostPrefix == null) return  null;

        // The dot is escaped because split takes a regular expression.
        final String[]  hostPrefixParts = pasteHostPrefix.split("\\.");

        // Drop the first host label so that sibling subdomains of the endpoints are accepted
        String pasteHost = pasteHostPrefix;
        // Only the first label is cut and the leading dot is kept, so "web.svc.tld" yields
        // ".svc.tld", the same form matchesEndpointHost derives from an endpoint host. A
        // single-label host is kept whole.
        if (hostPrefixParts.length>1) {
            pasteHost = pasteHostPrefix.substring(hostPrefixParts[0].length());
        }

        boolean valid = false;
        final String endpointEIDHost = endpointEIDURU.getHost();

        // The second endpoint is parsed and tried only when the first host is missing or does not
        // match.
        if (endpointEIDHost!=null) {
            valid = matchesEndpointHost(endpointEIDHost, pasteHostPrefix, pasteHost);
        }

        if (!valid) {

            final  String endpointUserHost = Uri.parse(lm.getTime4userEndpoint()).getHost();

            if (endpointUserHost!=null) {
                valid = matchesEndpointHost(endpointUserHost, pasteHostPrefix, pasteHost);
            }
        }

        Log.d(TAG, "Pasted URI: " + pasteURU.toString());

        // A rejected clip stays on the clipboard; an accepted one is replaced by an empty
        // plain-text clip before the URI is returned.
        if (!valid) return null;


        /* Clear the clipboard */
        clipboard.setPrimaryClip(ClipData.newPlainText("", ""));


        return pasteURU;
    }

    /**
     * Accepts an exact case-insensitive host match; otherwise the endpoint's suffix from its first
     * dot must equal hostDomain. For endpoint "api.svc.tld" the suffix ".svc.tld" matches a pasted
     * "web.svc.tld". For "api.tld" the suffix ".tld" is rejected. A host with no dot, or one
     * starting with a dot, matches only exactly.
     */
    private static boolean matchesEndpointHost(final String endpointHost, final String host, final String hostDomain) {
        if (endpointHost.equalsIgnoreCase(host)) return true;
        final int dot = endpointHost.indexOf('.');
        if (dot <= 0) return false;
        final String endpointDomain = endpointHost.substring(dot);
        // The shared parent domain must itself have at least two labels
        if (endpointDomain.indexOf('.', 1) == -1) return false;
        return endpointDomain.equalsIgnoreCase(hostDomain);
    }

}
