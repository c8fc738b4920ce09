/*
 * Stores a question template as a Realm object keyed by templateId, with language, required app
 * version, section count and an ordered list of RCATemplateQuestion rows. objectForJSON first
 * rejects a template that asks for a newer app than the installed one. It then either reuses an
 * existing row with the same id or creates one and builds each question from the "data" array
 * through RCATemplateQuestion.objectForJSON. compareVersions supplies the dot-separated comparison
 * used by that check.
 */
package com.syvoto.time4eid.virtualrao.database;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.syvoto.time4eid.sdk.v2.T4ID;
import com.syvoto.time4eid.sdk.v2.utils.T4Utils;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_syvoto_time4eid_virtualrao_database_RCATemplateRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that represents the template.
 */
public class RCATemplate extends RealmObject
        implements com_syvoto_time4eid_virtualrao_database_RCATemplateRealmProxyInterface {

    /**
     * Primary key, also used as the prefix of every question key, so questions of different
     * templates never share a key.
     */
    @PrimaryKey
    private String templateId;
    private String language;
    /**
     * Minimum app version name the template needs; null when the JSON gives none, which skips the
     * version check.
     */
    private String version;
    /**
     * Holds -1 when the JSON has no "sections" value.
     */
    private int sections;
    private RealmList<RCATemplateQuestion> questions;

    public RCATemplate() {
        // Realm proxies need their object context injected
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getTemplateId() {
        return realmGet$templateId();
    }

    public void setTemplateId(String templateId) {
        realmSet$templateId(templateId);
    }

    public String getLanguage() {
        return realmGet$language();
    }

    public void setLanguage(String language) {
        realmSet$language(language);
    }

    public String getVersion() {
        return realmGet$version();
    }

    public void setVersion(String version) {
        realmSet$version(version);
    }

    public int getSections() {
        return realmGet$sections();
    }

    public void setSections(int sections) {
        realmSet$sections(sections);
    }

    public RealmList<RCATemplateQuestion> getQuestions() {
        return realmGet$questions();
    }

    public void setQuestions(RealmList<RCATemplateQuestion> questions) {
        realmSet$questions(questions);
    }

    /**
     * Must run inside a Realm write transaction. The version check comes before the lookup, so
     * even a template already stored is refused with JSONException when the app is too old. A
     * missing "templateId" or "data" makes getString or getJSONArray throw JSONException.
     */
    public static RCATemplate objectForJSON(Realm realm, JSONObject json) throws JSONException {
        String version = null;
        if (!T4Utils.isNull(json, "version")) {
            version = json.getString("version");
        }
        // Version checking: if version is present in the template, check that the app version is not older
        if (version != null) {
            String appVersion = "";
            try {
                Context context = T4ID.getApplicationContext();
                // If the package cannot be found, appVersion stays empty; a template version "1.0"
                // then compares "1" with "" as strings, gets a positive result and throws.
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                appVersion = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Example: template "1.10" against app "1.9" compares 10 with 9 numerically and
            // throws; template "1.2" against app "1.2.0" compares equal and passes.
            if (compareVersions(version, appVersion) > 0) {
                // Newer version is required!
                throw new JSONException("A newer App version is required: Please update your App and retry!");
            }
        }

        String templateId = json.getString("templateId");

        // see if we already have this element
        RCATemplate template = realm.where(RCATemplate.class).equalTo("templateId", templateId)
                .findFirst();
        // An existing row is returned without reading lang, sections or data, so its stored
        // questions are kept unchanged.
        if (template == null) {
            template = realm.createObject(RCATemplate.class, templateId);
        } else {
            // Already inside realm: no need to modify it!
            return template;
        }

        if (!T4Utils.isNull(json, "lang")) {
            template.setLanguage(json.getString("lang"));
        }
        template.setVersion(version);
        if (!T4Utils.isNull(json, "sections")) {
            template.setSections(json.getInt("sections"));
        } else {
            template.setSections(-1);
        }

        // Questions are appended in array order to the new row's empty list, each created under
        // the key templateId|parameterId.
        JSONArray questionsJson = json.getJSONArray("data");
        for (int i=0; i<questionsJson.length(); i++) {
            JSONObject questionJson = questionsJson.getJSONObject(i);
            RCATemplateQuestion crbTemplateQuestion = RCATemplateQuestion.objectForJSON(realm, questionJson, templateId);
            template.getQuestions().add(crbTemplateQuestion);
        }
        return template;
    }

    /**
     * Compares dot-separated versions component by component, numerically where possible.
     */
    private static int compareVersions(String a, String b) {
        // The dot is escaped because split takes a regular expression.
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        // Missing trailing components count as "0", so "2" and "2.0.0" are equal. The first
        // unequal pair decides the sign.
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String x = i < pa.length ? pa[i] : "0";
            String y = i < pb.length ? pb[i] : "0";
            int c;
            // Each pair is compared as long numbers; if either side fails to parse, the pair falls
            // back to String.compareTo, e.g. "2b" against "2a" gives a positive result.
            try {
                c = Long.compare(Long.parseLong(x), Long.parseLong(y));
            } catch (NumberFormatException e) {
                c = x.compareTo(y);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /**
     * Plain field accessors for the Realm proxy interface; a managed object's proxy subclass
     * overrides them.
     */
    @Override
    public String realmGet$language() {
        return language;
    }

    @Override
    public RealmList realmGet$questions() {
        return questions;
    }

    @Override
    public int realmGet$sections() {
        return sections;
    }

    @Override
    public String realmGet$templateId() {
        return templateId;
    }

    @Override
    public String realmGet$version() {
        return version;
    }

    @Override
    public void realmSet$language(String language) {
        this.language = language;
    }

    @Override
    public void realmSet$questions(RealmList questions) {
        this.questions = questions;
    }

    @Override
    public void realmSet$sections(int sections) {
        this.sections = sections;
    }

    @Override
    public void realmSet$templateId(String templateId) {
        this.templateId = templateId;
    }

    @Override
    public void realmSet$version(String version) {
        this.version = version;
    }
}
