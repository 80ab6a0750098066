/*
 * Holds one shared SDK object per process that sends usage events and user profile fields as JSON
 * to the platform, and ties each event to a recently received or clicked notification. onStart
 * stores the app id, sender id and transport flag, copies them into static fields through
 * initialize, logs "app_launched" and then passes the sender id to Utility.logGCMId. Every profile
 * setter and every logEvent overload builds a small JSON payload and hands it to logDataPoint,
 * which adds user id, app id and app secret and picks the CCS or the plain server route.
 * initialize (either form) must run before logging, or the static ids are still null.
 */
package com.syleza.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QG {

    public static final String SETTINGS_LOG_TAG = "Settings";
    public static final String EVENTS_LOG_TAG = "Events";
    /**
     * These identity and transport fields are static, so every instance shares them; only
     * initialize(String, String, boolean) assigns them, even though it writes them through this.
     */
    private static String appId = null;
    private static Long userId = null;
    private static String senderId = null;
    private static boolean useCCS = false;
    private static QG qg = null;
    private static final String ERROR_COUNT = "errors";
    protected static final String TRACK_EMAIL = "trackEmail";
    protected static final String TRACK_LOCATION = "trackLocation";
    protected static final String TRACK_INSTALLED_APPS = "trackInstalledApps";
    /**
     * Preference key under which onStart stores the useCCS flag so that initialize() can restore
     * it later.
     */
    private static final String CCS = "com.syleza.sdk.QG.CCS";
    protected static final String USER_ID = "userId";
    protected static final String APP_ID = "appId";
    protected static final String APP_SECRET = "appSecret";
    protected static final String SENDER_ID = "senderId";
    /**
     * One hour in seconds (60 * 60 = 3600); the fallback view-attribution window when no
     * ATTRIBUTION_WINDOW value is stored.
     */
    protected static final long DEFAULT_ATTRIBUTION_WINDOW = 60 * 60 ;
    protected static final String ATTRIBUTION_WINDOW = "attributionWindow";

    /**
     * One day in seconds (24 * 60 * 60 = 86400); the fallback click-attribution window.
     */
    protected static final long DEFAULT_CLICK_ATTRIBUTION_WINDOW = 24 * 60 * 60 ;
    protected static final String CLICK_ATTRIBUTION_WINDOW = "clickAttributionWindow";

    protected static final String LAST_NOTIFICATION = "lastNotification";
    protected static final String LAST_CLICK_NOTIFICATION = "lastClickNotification";

    private static String LOG_TAG = QG.class.getSimpleName();

    private final Context context;

    private QG(Context context) {
        this.context = context;
    }

    /**
     * Creates the object lazily on first use; the Context from that first call is kept, and
     * contexts passed on later calls are ignored.
     */
    public static QG getInstance(Context context) {
        if (qg == null) {
            qg = new QG(context);
        }
        return qg;
    }

    /**
     * Returns true only when the message parses as a JSON object whose "source" is "QG" in any
     * letter case; a missing field gives "" and a parse error is swallowed, and both give false.
     */
    public static boolean isQGMessage(String message){
        try {
            JSONObject jsonObject = new JSONObject(message);
            if(jsonObject.optString("source").equalsIgnoreCase("QG")){

                return true;
            }
        }catch(JSONException e){

        }
        return false;
    }

    /**
     * Stores the settings, logs the app launch and registers the GCM id.
     *
     * @param appId    Application id on the SyleZa platform.
     * @param senderId GCM sender id.
     */
    public void onStart(String appId, String senderId) {
        onStart(appId, senderId, false);
    }

    /**
     * Preferences are written before initialize so that initialize() can reload the same values
     * later, and initialize runs before logEvent so the "app_launched" payload already carries the
     * ids.
     */
    public void onStart(String appId, String senderId, boolean useCCS) {
        Utility.setPreference(APP_ID, appId, context);
        Utility.setPreference(SENDER_ID, senderId, context);
        Utility.setPreference(CCS, useCCS, context);
        initialize(appId, senderId, useCCS);

        logEvent("app_launched");
        //register device token to QG restapi.

        Utility.logGCMId(context, senderId);
    }

    /**
     * Only stores the three flags; nothing in this class reads them back.
     */
    public void setTracking(boolean trackEmail, boolean trackLocation, boolean trackInstalledApps) {
        Utility.setPreference(TRACK_EMAIL, trackEmail, context);
        Utility.setPreference(TRACK_LOCATION, trackLocation, context);
        Utility.setPreference(TRACK_INSTALLED_APPS, trackInstalledApps, context);
    }

    /**
     * Same as {@link #onStart(String, String)}, using the stored sender id or a default one.
     *
     * @param appId Application id on the SyleZa platform.
     */
    public void onStart(String appId) {

        // Uses the literal "YOUR_GCM_SENDER_ID" when no sender id has been stored yet.
        String senderId = Utility.getSharedPreferences(context).getString(SENDER_ID, "YOUR_GCM_SENDER_ID");
        onStart(appId, senderId);
    }

    /**
     * Reloads the settings saved by onStart, using "" for missing ids and false for the CCS flag,
     * so the statics can be rebuilt without another onStart call.
     */
    protected void initialize() {
        String appId = Utility.getSharedPreferences(context).getString(APP_ID, "");
        String senderId = Utility.getSharedPreferences(context).getString(SENDER_ID, "");
        boolean useCCS = Utility.getSharedPreferences(context).getBoolean(CCS, false);

        initialize(appId, senderId, useCCS);
        Utility.log(LoggingBehavior.GCM, EVENTS_LOG_TAG, "call onStart()");
    }

    protected void initialize(String appId, String senderId, boolean useCCS) {

        this.senderId = senderId;
        // The user id is the value returned by Utility.setUserId, not one passed in by the caller.
        userId = Utility.setUserId(context);

        this.appId = appId;

        this.useCCS = useCCS;
        Utility.log(LoggingBehavior.GCM, SETTINGS_LOG_TAG, "AppId: %s", this.appId);
        Utility.log(LoggingBehavior.GCM, SETTINGS_LOG_TAG, "UserId: %s", this.userId);
        Utility.log(LoggingBehavior.GCM, SETTINGS_LOG_TAG, "SenderId: %s", this.senderId);
    }

    /**
     * Uses the Context argument rather than the stored one, and sends the device id as the custom
     * profile field "deviceId" only when READ_PHONE_STATE is granted; otherwise it does nothing.
     */
    public void sendDeviceId(Context context){

        PackageManager pm = context.getPackageManager();
        int hasPerm = pm.checkPermission(
                android.Manifest.permission.READ_PHONE_STATE,
                context.getPackageName());
        if (hasPerm == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager mTelephonyMgr;
            mTelephonyMgr = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = mTelephonyMgr.getDeviceId();
            setCustomUserParameter("deviceId", deviceId);
        }
    }


    public JSONArray getStoredNotification() {
        return NotificationStorage.getStoredNotification(context);
    }

    public void onStop() {
        Utility.log(LoggingBehavior.GCM, EVENTS_LOG_TAG, "onstop");
    }

    /**
     * Each profile setter sends its single field at once as a separate PROFILE request through
     * set; nothing is batched.
     */
    public void setUserId(String userId) {
        this.set("user_id", userId);
    }

    public void setName(String name) {
        this.set("name", name);
    }

    public void setFirstName(String firstName) {
        this.set("first_name", firstName);
    }

    public void setLastName(String lastName) {
        this.set("last_name", lastName);
    }

    public void setCity(String city) {
        this.set("city", city);
    }

    public void setEmail(String email) {
        this.set("email", email);
    }

    public void setDayOfBirth(int dob) {

        this.set("day_of_birth", dob);
    }

    public void setMonthOfBirth(int mob) {

        this.set("month_of_birth", mob);
    }

    public void setYearOfBirth(int yob) {

        this.set("year_of_birth", yob);
    }

    protected void setQgEmail(String email) {

        this.set("qgEmail", email);
    }

    /**
     * The value is put into the JSON as-is, so its JSON type follows E; keys named "userId",
     * "appId" or "appSecret" are overwritten by logDataPoint.
     */
    public <E> void setCustomUserParameter(String key, E value) {

        this.set(key, value);
    }

    /**
     * Set attribution window in seconds
     */
    public void setAttributionWindow(long sec) {

        // Stored in seconds, because getNotificationId compares it with elapsed seconds.
        Utility.setPreference(ATTRIBUTION_WINDOW, sec, context);
    }

    /**
     * Set Click Attribution window in seconds
     */
    public void setClickAttributionWindow(long sec) {

        Utility.setPreference(CLICK_ATTRIBUTION_WINDOW, sec, context);
    }


    /**
     * Log event with name only.
     */
    public void logEvent(String eventName) {

        logEvent(eventName, null, null);
    }

    /**
     * Log event with name and value to sum.
     */
    public void logEvent(String eventName, double valueToSum) {

        logEvent(eventName, null, valueToSum);
    }

    /**
     * Log event with name and parameter
     */
    public void logEvent(String eventName, JSONObject parameter) {

        logEvent(eventName, parameter, null);
    }

    /**
     * Builds {"events":[{...}]} with one event. A null valueToSum or null parameters leaves that
     * key out. eventName must not be null, since equals is called on it outside the catch. Events
     * named "notification_received" carry no attribution ids.
     */
    public void logEvent(String eventName, JSONObject parameters, Double valueToSum) {

        try {
            JSONObject postData = new JSONObject();
            JSONObject data = new JSONObject();
            data.put("eventName", eventName);
            // org.json drops the key when the value is null, so name-only events send no "vts".
            data.put("vts", valueToSum);
            if (parameters != null) {
                data.put("parameters", parameters);
            }
            if (!eventName.equals("notification_received")) {

                Long notificationId = getNotificationId();
                if (notificationId != null) {
                    data.put("notificationId", notificationId);
                }

                Long clickNotificationId = getClickedNotificationId();
                if (clickNotificationId != null) {
                    data.put("lastClkdNotId", clickNotificationId);
                }
            }
            postData.put("events", new JSONArray().put(data));
            logDataPoint(Utility.EVENTS, postData);
            Utility.log(LoggingBehavior.GCM, EVENTS_LOG_TAG, data.toString());
        } catch (JSONException e) {
            Utility.log(LoggingBehavior.DEVELOPER_ERRORS, LOG_TAG,
                    "Error in sending events %s", e);
        }
    }

    /**
     * Adds the identity fields to whatever payload the caller built, replacing any keys with the
     * same names. Under CCS the message id is the user id, a dash and the current millisecond
     * time, e.g. user 42 at 1000 ms gives "42-1000".
     */
    protected void logDataPoint(String type, JSONObject postData) {
        try {
            postData.put(USER_ID, userId);
            postData.put(APP_ID, appId);
            postData.put(APP_SECRET, Utility.getAppSecret(context, appId));
            if (useCCS) {
                String url = Utility.getUrl(type);
                String messageId = userId + "-" + Long.toString(System.currentTimeMillis());
                Utility.sendJsonToServerCCS(context, messageId, url, postData, senderId);
            } else {
                Utility.sendJsonToServer(type, postData, context);
            }
        } catch (JSONException e) {
            Utility.log(LoggingBehavior.DEVELOPER_ERRORS, LOG_TAG,
                    "Error in sending events %s", e);
        }
    }

    /**
     * Wraps one key/value pair in a new object and sends it as a PROFILE data point; a JSON error
     * is only logged, and nothing is sent.
     */
    private <E> void set(String key, E value) {

        JSONObject postData = new JSONObject();

        try {
            postData.put(key, value);
            logDataPoint(Utility.PROFILE, postData);
        } catch (JSONException e) {
            Utility.log(LoggingBehavior.INCLUDE_LOCAL_DEBUG, LOG_TAG,
                    "Error in setting %s \n %s \n %s", key, value, e);
        }
    }

    /**
     * Saves the notification id with the current time in whole seconds as a JSON string under key,
     * replacing the previous entry; getNotificationId reads it back.
     */
    protected void setNotificationAndTime(String key, long notificationId) {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", notificationId);
            jsonObject.put("time", (System.currentTimeMillis() / 1000L));
            Utility.setPreference(key, jsonObject.toString(), context);
        } catch (JSONException e) {

            Utility.log(LoggingBehavior.INCLUDE_LOCAL_DEBUG,
                    LOG_TAG, "Exception" + e);
        }
    }

    private Long getNotificationId() {

        return getNotificationId(LAST_NOTIFICATION, ATTRIBUTION_WINDOW, DEFAULT_ATTRIBUTION_WINDOW);
    }

    private Long getClickedNotificationId() {

        return getNotificationId(LAST_CLICK_NOTIFICATION, CLICK_ATTRIBUTION_WINDOW, DEFAULT_CLICK_ATTRIBUTION_WINDOW);
    }

    /**
     * Returns the stored id only while the elapsed seconds are below the window. With time 1000
     * and window 3600, the id is returned at now=4000 (elapsed 3000) and null at now=5000 (elapsed
     * 4000). A missing time counts as 0, so the elapsed value is the full epoch seconds and the
     * result is null. A missing id with a fresh time gives 0.
     */
    private Long getNotificationId(String key, String attributionWindowKey, long attributionWindow) {

        Long notificationId = null;
        String json = Utility.getSharedPreferences(context).getString(key, "");

        if (!json.equals("")) {
            try {
                long window = Utility.getSharedPreferences(context).getLong(
                        attributionWindowKey, attributionWindow);
                JSONObject jsonObject = new JSONObject(json);
                Long time = jsonObject.optLong("time", 0);

                // only attribute to the notification while it is inside the window
                if (((System.currentTimeMillis() / 1000L) - time) < window) {

                    notificationId = jsonObject.optLong("id");
                }
            } catch (JSONException e) {

                Utility.log(LoggingBehavior.INCLUDE_LOCAL_DEBUG,
                        LOG_TAG, "Exception" + e);
            }
        }
        return notificationId;
    }

    /**
     * Reads the counter (0 when absent), adds one and writes it back under "errors".
     */
    protected void incrErrorCount() {
        long errorCount = Utility.getSharedPreferences(context).getLong(ERROR_COUNT, 0);
        errorCount++;
        Utility.setPreference(ERROR_COUNT, errorCount, context);
    }

    protected long getErrorCount() {
        return Utility.getSharedPreferences(context).getLong(ERROR_COUNT, 0);
    }

}
