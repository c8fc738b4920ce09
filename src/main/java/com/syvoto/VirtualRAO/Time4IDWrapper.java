/*
 * Exposes the T4ID and VRao SDK calls to JavaScript as a React Native native module. Each
 * @ReactMethod takes a Promise and settles it from an SDK callback. It rejects with the response's
 * error code and message, or resolves with null, a boolean, or a map built by Time4IDUtils.
 * checkLicense and most lookups of a local recognition by ticket are posted to the main looper
 * through forceRunnableOnMainThread, so they return at once and settle later. checkLicense is
 * where T4ID.init runs, and later calls such as loginWithAccessToken and getPrivacyAgreement read
 * T4ID.getLicenseManager() directly. Upload progress and clipboard tokens reach JavaScript as
 * device events, and generateRecognitionVideo hands labelled timestamps to VideoUtils.
 */
package com.syvoto.VirtualRAO;

import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.syvoto.time4eid.sdk.v2.T4ID;
import com.syvoto.time4eid.sdk.v2.T4LicenseManager;
import com.syvoto.time4eid.sdk.v2.exceptions.T4InvalidLicenseException;
import com.syvoto.time4eid.sdk.v2.interfaces.T4ResponseCallback;
import com.syvoto.time4eid.sdk.v2.models.T4Response;
import com.syvoto.time4eid.sdk.v2.models.T4User;
import com.syvoto.time4eid.virtualrao.VRRecognition;
import com.syvoto.time4eid.virtualrao.VRao;
import com.syvoto.time4eid.virtualrao.enums.VRRecStatus;
import com.syvoto.time4eid.virtualrao.interfaces.VRListUserTicketsCB;
import com.syvoto.time4eid.virtualrao.interfaces.VRRecognitionDownloadCB;
import com.syvoto.time4eid.virtualrao.interfaces.VRSubmitCompletionCB;
import com.syvoto.time4eid.virtualrao.interfaces.VRSubmitUpdateCB;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The class has no fields, so all state lives in the SDK (current user, local recognitions,
 * license) and each call reads it afresh.
 */
public class Time4IDWrapper extends ReactContextBaseJavaModule {

    public Time4IDWrapper(ReactApplicationContext context) {
        super(context);
    }

    /**
     * Exports the app's private data directory as T4IDMultiMediaFolder. VideoUtils.createVideo
     * writes its output file into this same directory, so JavaScript can build the path of a
     * generated video from this constant.
     */
    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put("T4IDMultiMediaFolder", getReactApplicationContext().getApplicationInfo().dataDir);
        return constants;
    }

    /**
     * JavaScript finds this module under the returned string, so renaming it breaks every JS
     * caller.
     */
    @Override
    public String getName() {
        return "Time4IDWrapper";
    }

    /**
     * Initialises the SDK with the license file name and checks the license, all on the main
     * thread. The promise resolves before the clipboard is inspected, so an AccessTokenDetected
     * event carrying the URL can arrive after the JS await has returned.
     */
    @ReactMethod
    public void checkLicense(Promise promise) {
        this.forceRunnableOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("Time4IdWrapper", "checkLicense");
                    // T4ID.init has to come before getLicenseManager(), which is read right after
                    // it.
                    T4ID.init("vrao_license.p7m", null, getReactApplicationContext().getApplicationContext());
                    T4LicenseManager licenseManager = T4ID.getLicenseManager();
                    if (licenseManager != null) {
                        try {
                            licenseManager.check();

                            promise.resolve(null);

                            // Notifying if there is a valid access token on clipboard
                            Uri uri = Time4IDUtils.getUriFromClipboard(getReactApplicationContext().getApplicationContext());
                            if (uri != null) {
                                WritableMap params = Arguments.createMap();
                                params.putString("url", uri.toString());
                                Log.d("Time4IdWrapper", uri.toString());
                                getReactApplicationContext()
                                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                        .emit("AccessTokenDetected", params);
                            }
                        } catch (T4InvalidLicenseException e) {
                            // An invalid license rejects with code "0" and the SDK's localized
                            // message. The outer catch instead rejects with the exception object
                            // itself.
                            promise.reject("0", e.getLocalizedMessage());
                        }
                    } else {
                        promise.reject("0", "No license avaible");
                    }
                } catch (Exception e) {
                    promise.reject(e);
                }
            }
        });
    }

    /**
     * Passes saveAuthToken straight to the SDK. On success the promise resolves with the username
     * read from a newly constructed T4User, not from the response.
     */
    @ReactMethod
    public void login(String username, String password, final boolean saveAuthToken, Promise promise) {
        T4User.login(username, password, saveAuthToken, new T4ResponseCallback() {
            @Override
            public void onResponseReceived(T4Response response) {
                T4User user = new T4User();
                if (response.hasError()) {
                    promise.reject(response.getErrorCode().toString(), response.getErrorMessage());
                } else {
                    promise.resolve(user.getUsername());
                }
            }
        });
    }

    /**
     * Logs in with the access token plus the context node taken from T4ID.getLicenseManager(),
     * which checkLicense sets up through T4ID.init.
     */
    @ReactMethod
    public void loginWithAccessToken(String accessToken, Promise promise) {
        T4User.login(accessToken, T4ID.getLicenseManager().getCtxNode(), new T4ResponseCallback() {
            @Override
            public void onResponseReceived(T4Response response) {
                T4User user = new T4User();
                if (response.hasError()) {
                    promise.reject(response.getErrorCode().toString(), response.getErrorMessage());
                } else {
                    promise.resolve(user.getUsername());
                }
            }
        });
    }

    /**
     * Resolves with the ticket list converted from JSONArray to a React array by JsonConvert. A
     * conversion failure rejects with the JSONException.
     */
    @ReactMethod
    public void getListUserTickets(Promise promise) {
        VRao.listUserTickets(new VRListUserTicketsCB() {
            @Override
            public void callback(T4Response response, JSONArray tickets) {
                if (response.hasError()) {
                    promise.reject(response.getErrorCode().toString(), response.getErrorMessage());
                } else {
                    try {
                        promise.resolve(JsonConvert.jsonToReact(tickets));
                    } catch (JSONException e) {
                        promise.reject(e);
                    }
                }
            }
        });
    }

    /**
     * Downloads a recognition by ticket. A response without an error but with a null recognition
     * is still rejected, with code "123", so JS gets either a map or a rejection.
     */
    @ReactMethod
    public void getRecognitionForTicket(String ticket, Promise promise) {
        VRRecognition.downloadRecognitionAsync(ticket, new VRRecognitionDownloadCB() {
            @Override
            public void callback(T4Response response, VRRecognition recognition) {
                if (response.hasError()) {
                    promise.reject(response.getErrorCode().toString(), response.getErrorMessage());
                } else {
                    if (recognition == null) {
                        promise.reject("123", "empty recognition");
                    } else {
                        promise.resolve(Time4IDUtils.getMapRappresentationFromRecognition(recognition));
                    }
                }
            }
        });
    }

    /**
     * Logs out through a fresh T4User; success resolves null.
     */
    @ReactMethod
    public void logout(final Promise promise) {
        T4User user = new T4User();
        user.logout(new T4ResponseCallback() {
            @Override
            public void onResponseReceived(T4Response response) {
                if (response.hasError()) {
                    promise.reject(response.getErrorCode().toString(), response.getErrorMessage());
                } else {
                    promise.resolve(null);
                }
            }
        });
    }

    /**
     * The user counts as logged in when a T4User constructed now has a non-null username. This
     * resolves true or false and never rejects.
     */
    @ReactMethod
    public void isUserLogged(Promise promise) {
        T4User user = new T4User();
        promise.resolve(user.getUsername() != null);
    }

    /**
     * Resolves with the user map from Time4IDUtils when a username is present, else with null, so
     * JS can tell "no user" apart from an error.
     */
    @ReactMethod
    public void getUser(Promise promise) {
        T4User user = new T4User();

        if (user.getUsername() != null) {
            promise.resolve(Time4IDUtils.getMapRappresentationFromUser(user));
        } else {
            promise.resolve(null);
        }
    }

    /**
     * Hands the push registration id to T4ID; success resolves null.
     */
    @ReactMethod
    public void registerToken(String token, Promise promise) {
        T4ID.setPushRegistrationId(token, new T4ResponseCallback() {
            @Override
            public void onResponseReceived(T4Response response) {
                if (response.hasError()) {
                    promise.reject(response.getErrorCode().toString(), response.getErrorMessage());
                } else {
                    promise.resolve(null);
                }
            }
        });
    }

    /**
     * Builds or updates a recognition from the JS dictionary and submits it. Progress callbacks
     * become T4IDProgressUpload events and the completion callback settles the promise, so JS has
     * to subscribe to the event before calling to see every step.
     */
    @ReactMethod
    public void uploadTicketFromDictionary(final ReadableMap values, final Promise promise) {
        this.forceRunnableOnMainThread(new Runnable() {
            @Override
            public void run() {
                VRRecognition recognition = Time4IDUtils.recognitionUpdatedFromDictionaryValue(values);
                recognition.submitAsync(new VRSubmitUpdateCB() {
                    @Override
                    public void callback(double progress) {
                        // Scales the SDK's progress to a fraction: a callback value of 45 is
                        // emitted as 0.45.
                        Double newProgressValue = progress / 100.0;

                        Log.d("prova", "valore = " + newProgressValue);

                        WritableMap params = Arguments.createMap();
                        params.putDouble("progress", newProgressValue);
                        getReactApplicationContext()
                                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                .emit("T4IDProgressUpload", params);
                    }
                }, new VRSubmitCompletionCB() {
                    @Override
                    public void callback(T4Response response) {
                        if (response.hasError()) {
                            promise.reject(response.getErrorCode().toString(), response.getErrorMessage());
                        } else {
                            promise.resolve(null);
                        }
                    }
                });
            }
        });
    }

    private void forceRunnableOnMainThread(Runnable runnable) {
        Handler mainHandler = new Handler(getReactApplicationContext().getMainLooper());
        mainHandler.post(runnable);
    }

    /**
     * Resolves an array with one map per local recognition. A null list from the SDK yields an
     * empty array rather than a rejection.
     */
    @ReactMethod
    public void getLocalRecognitions(final Promise promise) {
        this.forceRunnableOnMainThread(new Runnable() {
            @Override
            public void run() {
                List<VRRecognition> recognitions = VRRecognition.getLocalRecognitions();
                WritableArray reactObject = Arguments.createArray();
                if (recognitions != null) {
                    for (VRRecognition recognition : recognitions) {
                        reactObject.pushMap(Time4IDUtils.getMapRappresentationFromRecognition(recognition));
                    }
                }
                promise.resolve(reactObject);
            }
        });
    }

    /**
     * Wraps one data map as {ticket, data: [map]} and hands it to
     * recognitionUpdatedFromDictionaryValue, the same builder uploadTicketFromDictionary uses, but
     * without submitting. This runs on the calling thread, the returned recognition is not kept,
     * and the promise always resolves null.
     */
    @ReactMethod
    public void saveTicketWithValue(String ticket, ReadableMap data, Promise promise) {
        WritableMap dictionary = Arguments.createMap();

        dictionary.putString("ticket", ticket);

        WritableMap wmap = Arguments.createMap();
        // merge copies the entries of data into a new writable map, which is then pushed as the
        // single array element.
        wmap.merge(data);

        WritableArray array = Arguments.createArray();
        array.pushMap(wmap);

        // Oggetto rappresentante l'array che verrebbe passato da JS
        dictionary.putArray("data", array);

        Time4IDUtils.recognitionUpdatedFromDictionaryValue(dictionary);
        promise.resolve(null);
    }

    /**
     * Sets the privacy flag on the locally stored recognition for the ticket; an unknown ticket
     * rejects.
     */
    @ReactMethod
    public void setPrivacy(final boolean privacy, final String ticket, final Promise promise) {
        forceRunnableOnMainThread(new Runnable() {
            @Override
            public void run() {
                VRRecognition recognition = VRRecognition.getLocalRecognitionForTicket(ticket);
                if (recognition == null) {
                    promise.reject("123", "no recognition found");
                    // The return keeps resolve from running after the rejection.
                    return;
                }
                recognition.setPrivacyAgreement(privacy);
                promise.resolve(null);
            }
        });
    }

    /**
     * The SDK call takes email first, then password, then username, which is not this method's
     * parameter order.
     */
    @ReactMethod
    public void createAccountWithUsername(String username, String password, String email, Promise promise) {

        VRao.createAccount(email, password, username, new T4ResponseCallback() {
            @Override
            public void onResponseReceived(T4Response response) {
                if (response.hasError()) {
                    promise.reject(response.getErrorCode().toString(), response.getErrorMessage());
                } else {
                    promise.resolve(null);
                }
            }
        });
    }

    @ReactMethod
    public void resetPassword(String username, Promise promise) {

        T4User.resetPassword(username, new T4ResponseCallback() {
            @Override
            public void onResponseReceived(T4Response response) {
                if (response.hasError()) {
                    promise.reject(response.getErrorCode().toString(), response.getErrorMessage());
                } else {
                    promise.resolve(null);
                }
            }
        });
    }

    /**
     * Deletes synchronously on the calling thread; any exception the SDK throws becomes a
     * rejection.
     */
    @ReactMethod
    public void deleteRecognition(String tiket, Promise promise) {
        try {
            VRRecognition.deleteRecognition(tiket);
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    /**
     * Converts the JS integer with VRRecStatus.fromInt. An integer with no matching status gives
     * null and rejects with "status not valid". An unknown ticket rejects before the status is
     * looked at.
     */
    @ReactMethod
    public void setRecognitionStatus(final String ticket, final int intStatus, final Promise promise) {
        forceRunnableOnMainThread(new Runnable() {
            @Override
            public void run() {
                VRRecognition recognition = VRRecognition.getLocalRecognitionForTicket(ticket);
                if (recognition != null) {
                    VRRecStatus status = VRRecStatus.fromInt(intStatus);
                    if (status != null) {
                        recognition.setStatus(status);
                        promise.resolve(null);
                    } else {
                        promise.reject("123", "status not valid");
                    }
                } else {
                    promise.reject("123", "no recognition found");
                }
            }
        });
    }

    /**
     * Requests the notes for a local recognition. On success the promise resolves null, so only
     * the error path carries data back to JS.
     */
    @ReactMethod
    public void getRecognitionNotes(final String ticket, final Promise promise) {
        this.forceRunnableOnMainThread(new Runnable() {
            @Override
            public void run() {
                VRRecognition recognition = VRRecognition.getLocalRecognitionForTicket(ticket);
                if (recognition != null) {
                    recognition.getRecognitionNotesAsync(new T4ResponseCallback() {
                        @Override
                        public void onResponseReceived(T4Response response) {
                            if (response.hasError()) {
                                promise.reject(response.getErrorCode().toString(), response.getErrorMessage());
                            } else {
                                promise.resolve(null);
                            }
                        }
                    });
                } else {
                    promise.reject("123", "no recognition found");
                }
            }
        });
    }

    /**
     * Unlike the other ticket lookups, a missing local recognition resolves null instead of
     * rejecting.
     */
    @ReactMethod
    public void getLocalRecognition(final String ticket, final Promise promise) {
        this.forceRunnableOnMainThread(new Runnable() {
            @Override
            public void run() {
                VRRecognition recognition = VRRecognition.getLocalRecognitionForTicket(ticket);
                if (recognition != null) {
                    promise.resolve(Time4IDUtils.getMapRappresentationFromRecognition(recognition));
                } else {
                    promise.resolve(null);
                }
            }
        });
    }

    /**
     * Builds the same dictionary shape as saveTicketWithValue. It first checks that the ticket
     * exists locally and that the status integer is valid, then passes the status to the builder,
     * all on the main thread.
     */
    @ReactMethod
    public void saveTicketWithValueAndStatus(final String ticket, final ReadableMap data, final int intStatus, final Promise promise) {

        this.forceRunnableOnMainThread(new Runnable() {
            @Override
            public void run() {
                VRRecognition recognition = VRRecognition.getLocalRecognitionForTicket(ticket);
                if (recognition != null) {
                    VRRecStatus status = VRRecStatus.fromInt(intStatus);
                    if (status != null) {
                        WritableMap dictionary = Arguments.createMap();

                        dictionary.putString("ticket", ticket);

                        WritableMap wmap = Arguments.createMap();
                        wmap.merge(data);

                        WritableArray array = Arguments.createArray();
                        array.pushMap(wmap);

                        // Oggetto rappresentante l'array che verrebbe passato da JS
                        dictionary.putArray("data", array);

                        Time4IDUtils.recognitionUpdatedFromDictionaryValue(dictionary, status);
                        promise.resolve(null);
                    } else {
                        promise.reject("123", "status not valid");
                    }
                } else {
                    promise.reject("123", "no recognition found");
                }
            }
        });
    }

    /**
     * Cancels a local recognition through the SDK and settles from its callback. It rejects at
     * once if no recognition exists for the ticket.
     */
    @ReactMethod
    public void cancelRecognition(final String ticket, final Promise promise) {

        this.forceRunnableOnMainThread(new Runnable() {
            @Override
            public void run() {
                VRRecognition recognition = VRRecognition.getLocalRecognitionForTicket(ticket);
                if (recognition != null) {
                    recognition.cancelRecognitionAsync(new T4ResponseCallback() {
                        @Override
                        public void onResponseReceived(T4Response response) {
                            if (response.hasError()) {
                                promise.reject(response.getErrorCode().toString(), response.getErrorMessage());
                            } else {
                                promise.resolve(null);
                            }
                        }
                    });
                } else {
                    promise.reject("123", "no recognition found");
                }
            }
        });
    }

    /**
     * Turns each item into a label pair and a timestamp for VideoUtils. The second label is
     * dataToRead when present, otherwise action. The promise settles from the listener, which
     * VideoUtils calls on a background thread.
     */
    @ReactMethod
    public void generateRecognitionVideo(String videoPath, ReadableArray items, Integer finalTimestamp, final Promise promise) {
        ArrayList<ArrayList<String>> labels = new ArrayList<>();
        ArrayList<Long> timestamps = new ArrayList<>();

        for (int i = 0; i < items.size(); i++) {
            ReadableMap item = items.getMap(i);
            String title = item.getString("title");
            String action = item.getString("action");
            String dataToRead = item.getString("dataToRead");

            if (dataToRead != null) {
                // Example: {title: "Step", action: "tap", dataToRead: null, timestamp: 1500} gives
                // the pair [Step, tap] and the timestamp 1500 ms.
                labels.add(new ArrayList<>(Arrays.asList(title, dataToRead)));
            } else {
                labels.add(new ArrayList<>(Arrays.asList(title, action)));
            }
            
            // Timestamps are read as ints and widened to long milliseconds. VideoUtils shows label
            // i from timestamps[i] until timestamps[i+1], and shows the last one until
            // finalTimestamp.
            timestamps.add((long) item.getInt("timestamp"));
        }

        VideoUtils videoUtils = new VideoUtils(videoPath, labels, timestamps, (long) finalTimestamp);
        // The listener has to be set before createVideo, which calls it without a null check.
        videoUtils.setVideoUtilsListener(new VideoUtilsListener() {
            @Override
            public void onSuccess() {
                promise.resolve(null);
            }

            @Override
            public void onFailure() {
                promise.reject("123", "failed to create video");
            }
        });
        videoUtils.createVideo(getReactApplicationContext().getApplicationContext());
    }

    /**
     * Resolves the SDK's stored approval flag directly.
     */
    @ReactMethod
    public void isPrivacyPolicyApproved(Promise promise) {
        promise.resolve(T4ID.isPrivacyPolicyApproved());
    }

    /**
     * Resolves the license manager's privacy text for the language code, which needs the license
     * manager set up by checkLicense.
     */
    @ReactMethod
    public void getPrivacyAgreement(String languageCode, Promise promise) {
        promise.resolve(T4ID.getLicenseManager().getPrivacyAgreement(languageCode));
    }

    /**
     * Records approval with the given instant as epoch milliseconds. The string has to match the
     * pattern fromISO8601UTC parses.
     */
    @ReactMethod
    public void setPrivacyAgreement(String dateISOString, Promise promise) {
        Date date = fromISO8601UTC(dateISOString);
        T4ID.setPrivacyPolicyApproval(true, date.getTime(), new T4ResponseCallback() {
            @Override
            public void onResponseReceived(T4Response response) {
                if (response.hasError()) {
                    promise.reject(response.getErrorCode().toString(), response.getErrorMessage());
                } else {
                    promise.resolve(null);
                }
            }
        });
    }

    /**
     * The pattern needs exactly three fraction digits and a literal Z, as JavaScript's
     * Date.toISOString() produces. The zone is forced to UTC because the Z is matched as text, not
     * read as an offset. Input that does not parse prints the stack trace and returns null.
     */
    public static Date fromISO8601UTC(String dateStr) {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        df.setTimeZone(tz);

        try {
            return df.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }
}
