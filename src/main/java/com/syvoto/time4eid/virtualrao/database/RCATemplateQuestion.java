/*
 * Stores one item of information to ask the user during a remote certification session as a Realm
 * object, keyed by the owning template id joined to its parameter id. objectForJSON creates the
 * managed row from a JSON entry, filling defaults for absent fields and reading choice lists, web
 * links and rules into RealmLists. The sample image is either decoded from inline Base64 or, when
 * only a URL is given, downloaded by getBitmapFromURL inside an asynchronous Realm transaction.
 * That transaction later writes the bytes into the stored row, which it finds again by key.
 */
package com.syvoto.time4eid.virtualrao.database;

import com.syvoto.time4eid.sdk.v2.T4ID;
import com.syvoto.time4eid.sdk.v2.enums.T4LicenseType;
import com.syvoto.time4eid.sdk.v2.utils.T4Command;
import com.syvoto.time4eid.sdk.v2.utils.T4Utils;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_syvoto_time4eid_virtualrao_database_RCATemplateQuestionRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.util.encoders.Base64;

/**
 * Class that represents a single information to be asked to the User during a remote CA certification session.
 */
public class RCATemplateQuestion extends RealmObject
        implements com_syvoto_time4eid_virtualrao_database_RCATemplateQuestionRealmProxyInterface {

    /**
     * Copied from the required "parameterId" key; also the second half of the primary key.
     */
    private String parameterId;
    private String name;
    private String desc;
    /**
     * infoType, dataType and flag are copied as raw integers from the JSON and stay 0 when absent.
     */
    private int infoType;
    /**
     * Holds VRVisibility.toInt() of the parsed "visibility" string, or of VRVisibility.Mandatory
     * when the JSON has none.
     */
    private int visibility;
    private boolean mandatory;
    private String defaultValue;
    private int dataType;
    /**
     * Index read from "defaultChoiceAnswer" only for the Choice data type; stays 0 otherwise.
     */
    private int defaultChoice;
    /**
     * Filled only when dataType equals VRDataType.Choice, left unset otherwise.
     */
    private RealmList<String> choiceAnswer;
    private RealmList<String> weblinks;
    /**
     * Read from the JSON "position" key; -1 when absent.
     */
    private int videoForcedPosition;
    private RealmList<String> rule;
    private String videoRequired;
    /**
     * Either decoded inline or written later by the asynchronous download, so it may still be
     * unset right after objectForJSON returns.
     */
    private byte[] sampleImage;
    /**
     * sectionNumber and sectionIndex come from the nested "section" object and each default to -1.
     */
    private int sectionNumber;
    private int sectionIndex;
    private int flag;

    /**
     * Realm instantiates proxy subclasses through this constructor; the instanceof check means a
     * plain new instance does not touch proxy state.
     */
    public RCATemplateQuestion() {
        // Realm proxies need their object context injected
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getParameterId() {
        return realmGet$parameterId();
    }

    public void setParameterId(String parameterId) {
        realmSet$parameterId(parameterId);
    }

    public String getName() {
        return realmGet$name();
    }

    public void setName(String name) {
        realmSet$name(name);
    }

    public String getDesc() {
        return realmGet$desc();
    }

    public void setDesc(String desc) {
        realmSet$desc(desc);
    }

    public int getInfoType() {
        return realmGet$infoType();
    }

    public void setInfoType(int infoType) {
        realmSet$infoType(infoType);
    }

    public int getVisibility() {
        return realmGet$visibility();
    }

    public void setVisibility(int visibility) {
        realmSet$visibility(visibility);
    }

    public boolean isMandatory() {
        return realmGet$mandatory();
    }

    public void setMandatory(boolean mandatory) {
        realmSet$mandatory(mandatory);
    }

    public String getDefaultValue() {
        return realmGet$defaultValue();
    }

    public void setDefaultValue(String defaultValue) {
        realmSet$defaultValue(defaultValue);
    }

    public int getDataType() {
        return realmGet$dataType();
    }

    public void setDataType(int dataType) {
        realmSet$dataType(dataType);
    }

    public int getDefaultChoice() {
        return realmGet$defaultChoice();
    }

    public void setDefaultChoice(int defaultChoice) {
        realmSet$defaultChoice(defaultChoice);
    }

    public RealmList<String> getChoiceAnswer() {
        return realmGet$choiceAnswer();
    }

    public void setChoiceAnswer(RealmList<String> choiceAnswer) {
        realmSet$choiceAnswer(choiceAnswer);
    }

    public RealmList<String> getWeblinks() {
        return realmGet$weblinks();
    }

    public void setWeblinks(RealmList<String> weblinks) {
        realmSet$weblinks(weblinks);
    }

    public int getVideoForcedPosition() {
        return realmGet$videoForcedPosition();
    }

    public void setVideoForcedPosition(int videoForcedPosition) {
        realmSet$videoForcedPosition(videoForcedPosition);
    }

    public RealmList<String> getRule() {
        return realmGet$rule();
    }

    public void setRule(RealmList<String> rule) {
        realmSet$rule(rule);
    }

    public String getVideoRequired() {
        return realmGet$videoRequired();
    }

    public void setVideoRequired(String videoRequired) {
        realmSet$videoRequired(videoRequired);
    }

    public byte[] getSampleImage() {
        return realmGet$sampleImage();
    }

    public void setSampleImage(byte[] sampleImage) {
        realmSet$sampleImage(sampleImage);
    }

    public int getSectionNumber() {
        return realmGet$sectionNumber();
    }

    public void setSectionNumber(int sectionNumber) {
        realmSet$sectionNumber(sectionNumber);
    }

    public int getSectionIndex() {
        return realmGet$sectionIndex();
    }

    public void setSectionIndex(int sectionIndex) {
        realmSet$sectionIndex(sectionIndex);
    }

    public int getFlag() {
        return realmGet$flag();
    }

    public void setFlag(int flag) {
        realmSet$flag(flag);
    }

    /**
     * Primary key built as templateId + "|" + parameterId, e.g. "T1" and "name" give "T1|name";
     * the asynchronous image download uses it to find the row again.
     */
    @PrimaryKey
    private String key;
    public String getKey() {
        return realmGet$key();
    }

    public void setKey(String key) {
        realmSet$key(key);
    }

    /**
     * Synchronously perform an HTTP(s) call to download the image.
     *
     * @param urlPath: the resource path
     * @return the downloaded bytes, or null on error
     */
    private static byte[] getBitmapFromURL(String urlPath) {
        // Both are declared outside the inner try so the finally block can close the stream and
        // disconnect.
        HttpURLConnection urlConnection = null;
        InputStream in = null;
        try {
            URL url = new URL(urlPath);
            urlConnection = (HttpURLConnection) url.openConnection();
            // For an INTEGRATION license, or when untrusted SSL roots are allowed, an HTTPS
            // connection gets the socket factory and hostname verifier from T4Command; a plain
            // HTTP connection fails the cast and is used unchanged.
            if (T4ID.getLicenseManager().getLicenseType() == T4LicenseType.INTEGRATION ||
                T4ID.getLicenseManager().isSupportUntrustedSSLRoot()) {
                try {
                    ((HttpsURLConnection)urlConnection).setSSLSocketFactory(T4Command.getIntegrationSSLSocketFactory());
                    ((HttpsURLConnection) urlConnection).setHostnameVerifier(T4Command.getIntegrationHostnameVerifier());
                } catch (ClassCastException ignored) {
                }
            }
            // Any failure while reading is printed and falls through to return null; the finally
            // block still closes the stream and disconnects.
            try {
                in = urlConnection.getInputStream();

                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // The whole body is gathered in memory through 16 KiB reads until read reports end
                // of stream with -1.
                byte[] buffer = new byte[0x4000];
                int bytesRead = -1;
                while ((bytesRead = in.read(buffer, 0, buffer.length)) != -1) {
                    byteArrayOutputStream.write(buffer, 0, bytesRead);
                }
                byteArrayOutputStream.flush();

                return byteArrayOutputStream.toByteArray();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
                urlConnection.disconnect();
            }
        } catch (IOException e) {
            // Catches a malformed URL or a failure to open the connection, which happen before the
            // inner block.
            e.printStackTrace();
        }
        // Reached only on failure, since the success path returns inside the inner try.
        return null;
    }


    /**
     * Realm model creation from JSON.
     */
    public static RCATemplateQuestion objectForJSON(final Realm realm, JSONObject json, String templateId) throws JSONException {
        // Must run in a Realm write transaction. The key joins template id and parameter id, so
        // the same parameter in two templates gives two rows. The same parameterId twice in one
        // template's data repeats the primary key and makes createObject fail. A missing
        // "parameterId" throws JSONException here.
        final String key = templateId+"|"+json.getString("parameterId");
        final RCATemplateQuestion crbTemplateQ = realm.createObject(RCATemplateQuestion.class, key);
        crbTemplateQ.setParameterId(json.getString("parameterId"));
        if (!T4Utils.isNull(json, "name")) {
            crbTemplateQ.setName(json.getString("name"));
        }
        if (!T4Utils.isNull(json, "desc")) {
            crbTemplateQ.setDesc(json.getString("desc"));
        }
        if (!T4Utils.isNull(json, "infoType")) {
            crbTemplateQ.setInfoType(json.getInt("infoType"));
        }
        if (!T4Utils.isNull(json, "defaultValue")) {
            crbTemplateQ.setDefaultValue(json.getString("defaultValue"));
        }
        if (!T4Utils.isNull(json, "dataType")) {
            crbTemplateQ.setDataType(json.getInt("dataType"));
        }
        // This test relies on "dataType" having been read just above. For the Choice type the
        // "choiceAnswer" array is required, and getJSONArray throws JSONException if it is
        // missing.
        if (crbTemplateQ.getDataType() == com.syvoto.time4eid.virtualrao.enums.VRDataType.Choice.toInt()) {
            RealmList<String> choiceAnswer = new RealmList<>();
            JSONArray choiceAnswerJSON = json.getJSONArray("choiceAnswer");
            for (int i=0; i<choiceAnswerJSON.length(); i++) {
                choiceAnswer.add(choiceAnswerJSON.getString(i));
            }
            crbTemplateQ.setChoiceAnswer(choiceAnswer);
            // Get the default choice
            if (json.has("defaultChoiceAnswer")) {
                crbTemplateQ.setDefaultChoice(json.getInt("defaultChoiceAnswer"));
            }
        }
        // Links are copied in array order; the field stays unset when the key is absent.
        if (!T4Utils.isNull(json, "weblinks")) {
            RealmList<String> weblinks = new RealmList<>();
            JSONArray jArray = json.getJSONArray("weblinks");
            for (int i=0; i<jArray.length(); i++) {
                weblinks.add(jArray.getString(i));
            }
            crbTemplateQ.setWeblinks(weblinks);
        }
        // The string is mapped through VRVisibility.fromString and stored as its int value.
        if (!T4Utils.isNull(json, "visibility")) {
            com.syvoto.time4eid.virtualrao.enums.VRVisibility visibility =
                    com.syvoto.time4eid.virtualrao.enums.VRVisibility.fromString(json.getString("visibility"));
            crbTemplateQ.setVisibility(visibility.toInt());
        }else{
            com.syvoto.time4eid.virtualrao.enums.VRVisibility visibility =
                    com.syvoto.time4eid.virtualrao.enums.VRVisibility.Mandatory;
            crbTemplateQ.setVisibility(visibility.toInt());
        }
        // Rules are copied in array order as plain strings, with no parsing.
        if (!T4Utils.isNull(json, "rule")) {
            RealmList<String> rules = new RealmList<>();
            JSONArray jArray = json.getJSONArray("rule");
            for (int i=0; i<jArray.length(); i++) {
                rules.add(jArray.getString(i));
            }
            crbTemplateQ.setRule(rules);
        }
        if (!T4Utils.isNull(json, "videoRequired")) {
            crbTemplateQ.setVideoRequired(json.getString("videoRequired"));
        }
        // -1 is stored when "position" is absent, so the field never keeps its default 0 by
        // omission.
        if (!T4Utils.isNull(json, "position")) {
            crbTemplateQ.setVideoForcedPosition(json.getInt("position"));
        } else {
            crbTemplateQ.setVideoForcedPosition(-1);
        }

        // Both section values fall back to -1 whether the "section" object is missing or only one
        // of its keys is.
        if (!T4Utils.isNull(json, "section")) {
            JSONObject section = json.getJSONObject("section");
            if (!T4Utils.isNull(section, "number")) {
                crbTemplateQ.setSectionNumber(section.getInt("number"));
            } else {
                crbTemplateQ.setSectionNumber(-1);
            }
            if (!T4Utils.isNull(section, "index")) {
                crbTemplateQ.setSectionIndex(section.getInt("index"));
            } else {
                crbTemplateQ.setSectionIndex(-1);
            }
        } else {
            crbTemplateQ.setSectionIndex(-1);
            crbTemplateQ.setSectionNumber(-1);
        }
        if (!T4Utils.isNull(json, "flag")) {
            crbTemplateQ.setFlag(json.getInt("flag"));
        }


        // Defaults to true when "mandatory" is absent, independently of the visibility default.
        if (!T4Utils.isNull(json, "mandatory")) {
            crbTemplateQ.setMandatory(json.getBoolean("mandatory"));
        } else {
            crbTemplateQ.setMandatory(true);
        }

        // A non-null "sampleImage" takes precedence: "sampleImageURL" is not consulted even when
        // the inline string is empty, in which case no image is stored.
        if (!T4Utils.isNull(json, "sampleImage")) {
            if (json.getString("sampleImage").length() > 0) {
                byte[] imageAsBytes = Base64.decode(json.getString("sampleImage"));
                if (imageAsBytes != null) {
                    crbTemplateQ.setSampleImage(imageAsBytes);
                }
            }
        } else {
            // check the URL parameter
            if (!T4Utils.isNull(json, "sampleImageURL")) {
                // Held in a final local so the anonymous transaction can capture it.
                final String sImageUrl = json.getString("sampleImageURL");
                // perform an asynchronous HTTP(s) call to download the image
                // and set correctly the  sampleImage byte[] value
                realm.executeTransactionAsync(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        byte[] bytes = getBitmapFromURL(sImageUrl);
                        if (bytes != null) {
                            RCATemplateQuestion crbTemplateQuestion = realm.where(RCATemplateQuestion.class)
                                    .equalTo("key", key).findFirst();
                            if (crbTemplateQuestion != null) {
                                crbTemplateQuestion.setSampleImage(bytes);
                            }
                        }
                    }
                });
            }
        }
        // The returned object is managed; RCATemplate.objectForJSON appends it to its template's
        // question list.
        return crbTemplateQ;
    }

    /**
     * Plain field accessors for the Realm proxy interface; a managed object's proxy subclass
     * overrides them, which is why the public getters and setters go through them.
     */
    @Override
    public RealmList realmGet$choiceAnswer() {
        return choiceAnswer;
    }

    @Override
    public int realmGet$dataType() {
        return dataType;
    }

    @Override
    public int realmGet$defaultChoice() {
        return defaultChoice;
    }

    @Override
    public String realmGet$defaultValue() {
        return defaultValue;
    }

    @Override
    public String realmGet$desc() {
        return desc;
    }

    @Override
    public int realmGet$flag() {
        return flag;
    }

    @Override
    public int realmGet$infoType() {
        return infoType;
    }

    @Override
    public String realmGet$key() {
        return key;
    }

    @Override
    public boolean realmGet$mandatory() {
        return mandatory;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public String realmGet$parameterId() {
        return parameterId;
    }

    @Override
    public RealmList realmGet$rule() {
        return rule;
    }

    @Override
    public byte[] realmGet$sampleImage() {
        return sampleImage;
    }

    @Override
    public int realmGet$sectionIndex() {
        return sectionIndex;
    }

    @Override
    public int realmGet$sectionNumber() {
        return sectionNumber;
    }

    @Override
    public int realmGet$videoForcedPosition() {
        return videoForcedPosition;
    }

    @Override
    public String realmGet$videoRequired() {
        return videoRequired;
    }

    @Override
    public int realmGet$visibility() {
        return visibility;
    }

    @Override
    public RealmList realmGet$weblinks() {
        return weblinks;
    }

    @Override
    public void realmSet$choiceAnswer(RealmList choiceAnswer) {
        this.choiceAnswer = choiceAnswer;
    }

    @Override
    public void realmSet$dataType(int dataType) {
        this.dataType = dataType;
    }

    @Override
    public void realmSet$defaultChoice(int defaultChoice) {
        this.defaultChoice = defaultChoice;
    }

    @Override
    public void realmSet$defaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public void realmSet$desc(String desc) {
        this.desc = desc;
    }

    @Override
    public void realmSet$flag(int flag) {
        this.flag = flag;
    }

    @Override
    public void realmSet$infoType(int infoType) {
        this.infoType = infoType;
    }

    @Override
    public void realmSet$key(String key) {
        this.key = key;
    }

    @Override
    public void realmSet$mandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$parameterId(String parameterId) {
        this.parameterId = parameterId;
    }

    @Override
    public void realmSet$rule(RealmList rule) {
        this.rule = rule;
    }

    @Override
    public void realmSet$sampleImage(byte[] sampleImage) {
        this.sampleImage = sampleImage;
    }

    @Override
    public void realmSet$sectionIndex(int sectionIndex) {
        this.sectionIndex = sectionIndex;
    }

    @Override
    public void realmSet$sectionNumber(int sectionNumber) {
        this.sectionNumber = sectionNumber;
    }

    @Override
    public void realmSet$videoForcedPosition(int videoForcedPosition) {
        this.videoForcedPosition = videoForcedPosition;
    }

    @Override
    public void realmSet$videoRequired(String videoRequired) {
        this.videoRequired = videoRequired;
    }

    @Override
    public void realmSet$visibility(int visibility) {
        this.visibility = visibility;
    }

    @Override
    public void realmSet$weblinks(RealmList weblinks) {
        this.weblinks = weblinks;
    }

}
