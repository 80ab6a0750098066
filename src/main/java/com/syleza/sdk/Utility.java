/*
 * Holds the SDK's static helpers: logging gated by a set of behaviors, a per-install user id kept
 * in private preferences, push-registration id lookup and upload, JSON delivery to the analytics
 * server over HTTP POST or as upstream push messages, SHA-1 hex hashing for the app secret, and
 * conversion of flat JSON objects into Bundles. The log, preference and network helpers are reused
 * throughout. setUserId only generates an id when the preferences hold none, and then starts the
 * user-details service. Every network call runs in its own AsyncTask. Failed HTTP posts raise an
 * error count on the QG instance, which sendGCMIdToServer reports back as qgErrCount.
 */
package com.syleza.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains the methods for all the internal functionalities
 */
public class Utility {

    /**
     * Sentinel for "no user id stored yet"; generated ids are never negative, so they can never
     * equal it.
     */
    private static final long NOT_PRESENT = -1;
    /**
     * Read once at class load, so the qg.base.url system property must be set before this class is
     * first used to have any effect.
     */
    private static final String BASE_URL = System.getProperty("qg.base.url", "https://api.analytics.example/qga/");
    /**
     * Sent as the Host header on every HTTP post, whatever base URL is in use.
     */
    private static final String HOST = "api.analytics.example";
    protected static final String SDK_VERSION = "1.1.6";


    public static final String LOG_TAG_BASE = "QG.";
    private static final String HASH_ALGORITHM = "SHA-1";
    // The manifest meta-data that holds the app's own salt for the app secret
    private static final String APP_SECRET_SALT_META_DATA = "com.syleza.sdk.APP_SECRET_SALT";

    // Server paths and the preference key for the user id
    protected static final String PROFILE = "profiles";
    protected static final String EVENTS = "events";
    protected static final String USER_DETAILS = "user-details";
    protected static final String QG_USER_ID = "QG_USER_ID";



    /**
     * Maps an exact value class to the Bundle put call for it; convertToBundle looks classes up
     * here.
     */
    private static final Map<Class<?>, Setter> SETTERS = new HashMap<Class<?>, Setter>();

    private static final String LOG_TAG = Utility.class.getSimpleName();
    public static final String PREFS_STORE = "com.syleza.sdk.settings";
    /**
     * Shared, mutable set that getLoggingBehaviors hands out as is, so callers can add behaviors
     * such as INCLUDE_LOCAL_DEBUG directly.
     */
    protected static Set<LoggingBehavior> loggingBehaviors = new HashSet<LoggingBehavior>();

    static {
        SETTERS.put(Boolean.class, new Setter() {
            @Override
            public void setOnBundle(Bundle bundle, String key, Object value) throws JSONException {
                bundle.putBoolean(key, (Boolean) value);
            }
        });
        SETTERS.put(Integer.class, new Setter() {
            @Override
            public void setOnBundle(Bundle bundle, String key, Object value) throws JSONException {
                bundle.putInt(key, (Integer) value);
            }
        });
        SETTERS.put(Long.class, new Setter() {
            @Override
            public void setOnBundle(Bundle bundle, String key, Object value) throws JSONException {
                bundle.putLong(key, (Long) value);
            }
        });
        SETTERS.put(Double.class, new Setter() {
            @Override
            public void setOnBundle(Bundle bundle, String key, Object value) throws JSONException {
                bundle.putDouble(key, (Double) value);
            }
        });
        SETTERS.put(String.class, new Setter() {
            @Override
            public void setOnBundle(Bundle bundle, String key, Object value) throws JSONException {
                bundle.putString(key, (String) value);
            }
        });
    }

    /**
     * Logs at DEBUG priority.
     */
    protected static void log(LoggingBehavior behavior, String tag, String string) {
        log(behavior, Log.DEBUG, tag, string);
    }

    protected static void log(
            LoggingBehavior behavior,
            int priority,
            String tag,
            String string) {
        if (isLoggingBehaviorEnabled(behavior)) {
            // Tags are prefixed with LOG_TAG_BASE unless they already start with it, so "GCM"
            // becomes "QG.GCM" while "QG.GCM" is left unchanged.
            Log.println(priority, !tag.startsWith(LOG_TAG_BASE) ? LOG_TAG_BASE + tag : tag, string);
            if (behavior == LoggingBehavior.DEVELOPER_ERRORS) {
                // Prints a stack trace of this point, so developer errors show where they were
                // logged from.
                new Exception().printStackTrace();
            }
        }
    }

    public static void setLoggingBehaviors() {
        loggingBehaviors.add(LoggingBehavior.GCM);
        loggingBehaviors.add(LoggingBehavior.DEVELOPER_ERRORS);

    }

    public static Set<LoggingBehavior> getLoggingBehaviors() {
        return loggingBehaviors;
    }

    public static boolean isLoggingBehaviorEnabled(LoggingBehavior loggingBehavior) {
        // An empty set is reseeded with the defaults GCM and DEVELOPER_ERRORS on the next check,
        // so clearing the set does not silence those two behaviors.
        if (loggingBehaviors.size() == 0) {
            setLoggingBehaviors();
        }
        return loggingBehaviors.contains(loggingBehavior);
    }

    /**
     * The message is formatted only after the behavior check passes, so disabled categories cost
     * no formatting.
     */
    protected static void log(LoggingBehavior behavior, String tag, String format,
            Object ... args) {
        if (isLoggingBehaviorEnabled(behavior)) {
            String string = String.format(format, args);
            log(behavior, Log.DEBUG, tag, string);
        }
    }

    protected static String getUrl(String path){
        // For example, the path "events" yields the base URL followed by "events/".
        return BASE_URL + path + "/";
    }

    /**
     * Returns the userId stored in SharedPreferences if present.
     * Else it generates the userId, stores it in SharedPreferences and returns it.
     */
    protected static long setUserId(Context context) {
        SharedPreferences sp = Utility.getSharedPreferences(context);
        long userId = sp.getLong(QG_USER_ID, NOT_PRESENT);
        // On first run the new id is stored before the user-details service starts, so that
        // service can find it in preferences.
        if (userId == NOT_PRESENT) {
            // One specific package name gets an id in the int range, while every other package
            // gets one in the long range.
            if(context.getPackageName().equals("com.syleza.demo")){
                userId = generateIntUserId();

            }else{
                userId = generateUserId();

            }
            setPreference(QG_USER_ID, userId, context);
            log(LoggingBehavior.INCLUDE_LOCAL_DEBUG, LOG_TAG, "User id is Generated");
            sendUserDetailsInBackground(context);
        }
        else {
            log(LoggingBehavior.INCLUDE_LOCAL_DEBUG, LOG_TAG, "User id already Exists");
        }
        log(LoggingBehavior.INCLUDE_LOCAL_DEBUG, LOG_TAG, "userId %s", userId);
        return userId;
    }

    private static long generateUserId(){
        // Math.random() lies in [0, 1), so the result lies in 0 to Long.MAX_VALUE and is never
        // negative.
        return Math.round(Math.random()*Long.MAX_VALUE);
    }
    private static long generateIntUserId(){
        return Math.round(Math.random()*Integer.MAX_VALUE);

    }



    public static void logGCMId(final Context context, final String senderId) {
        // Registration blocks on the network, so it runs off the main thread. Nothing is sent when
        // the lookup fails and returns the "NONE" sentinel.
        AsyncTask<Void, Void, Void> generateGCMIdAsyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String GCMId = getGCMIdFromGCMServer(context, senderId);
                log(LoggingBehavior.GCM, LOG_TAG, "GcmId %s", GCMId);
                if(!GCMId.equals("NONE")){
                    sendGCMIdToServer(GCMId, context);
                }
                return null;
            }
        };
        generateGCMIdAsyncTask.execute();
    }


    public static void sendGCMIdToServer(String gcmId,Context context){
        try{
            QG qg = QG.getInstance(context);
            // initialize() is called on the shared instance before logging the data point.
            qg.initialize();
            JSONObject gcmIdJSON = new JSONObject().put("gcmId",gcmId);
            // The error count raised by failed HTTP posts goes out together with the push id.
            long errCount = qg.getErrorCount();
            gcmIdJSON.put("qgErrCount",errCount);
            qg.logDataPoint(PROFILE, gcmIdJSON);
            log(LoggingBehavior.GCM,"GCM","logged gcmId to QG Server");
        }catch(JSONException e){
            log(LoggingBehavior.DEVELOPER_ERRORS,"GCM",
                    "error in sending gcm id to QG %s",e);
        }
    }

    public static String getGCMIdFromGCMServer(Context context,String senderId){

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        // Stays "NONE" if register throws, which logGCMId treats as "do not upload".
        String gcmId = "NONE";
        try {
            gcmId = gcm.register(senderId);
            log(LoggingBehavior.INCLUDE_LOCAL_DEBUG,"GCM","Generated gcm id %s",gcmId);
        }catch(Exception e){
            log(LoggingBehavior.DEVELOPER_ERRORS,"GCM",
                    "Error in generating gcm id: %s",e);
        }
        return gcmId;
    }

    public static void sendJsonToServer(final String urlPath,
            final JSONObject json,
            Context context) {
        String urlString = Utility.getUrl(urlPath);
        sendJsonToServerDefault(urlString,json,context);
    }

    /**
     * Sends the payload upstream through the push channel instead of HTTP. The target url and the
     * JSON text travel as two string entries of a Bundle addressed to the sender id.
     */
    protected static void sendJsonToServerCCS(final Context context, final String messageId,
                                              final String url, final JSONObject json,
                                              final String senderId) {
        AsyncTask<Void, Void, Void> sendJsonToAsyncTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                log(LoggingBehavior.GCM, LOG_TAG, "CCS");
                log(LoggingBehavior.GCM, LOG_TAG,"senderId %s",senderId);
                Bundle data = new Bundle();
                data.putString("url", url);
                data.putString("info", json.toString());
                try{
                    // An IOException is only logged, and the message is not retried.
                    gcm.send(senderId+"@gcm.googleapis.com", messageId, data);
                } catch (IOException e) {
                    log(LoggingBehavior.DEVELOPER_ERRORS,"Requests","IOException: %s",e);
                }
                return null;
            }
        };

        sendJsonToAsyncTask.execute();
    }

    private static void sendJsonToServerDefault(final String urlString, final JSONObject json,
                                                final Context context){
        AsyncTask<Void, Void, Void> sendJsonToAsyncTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                HttpURLConnection urlConnection = null;
                QG qg = QG.getInstance(context);
                try {
                    URL url = new URL(urlString);
                    urlConnection =(HttpURLConnection) url.openConnection();
                    // setDoOutput must be set before connect() so the request can carry the JSON
                    // body.
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Host",HOST);
                    // Five-second connect and read timeouts keep a stalled server from holding the
                    // background thread.
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setReadTimeout(5000);
                    urlConnection.connect();
                    // The writer is created without a charset, so the platform default encoding is
                    // used for the body.
                    OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
                    out.write(json.toString());
                    out.close();
                    log(LoggingBehavior.INCLUDE_LOCAL_DEBUG,LOG_TAG,"Response of request ");
                    log(LoggingBehavior.INCLUDE_LOCAL_DEBUG,LOG_TAG,
                            "responseCode %s", urlConnection.getResponseCode());
                    log(LoggingBehavior.INCLUDE_LOCAL_DEBUG,LOG_TAG,
                            "responseMessage %s", urlConnection.getResponseMessage());

                } catch (MalformedURLException e) {
                    log(LoggingBehavior.GCM,LOG_TAG,"MalformedURLException: %s",e);
                    // Each failed post raises QG's error count by one.
                    qg.incrErrorCount();
                } catch (IOException e) {
                    log(LoggingBehavior.GCM,LOG_TAG,"IOException: %s",e);
                    qg.incrErrorCount();
                }finally {
                    if(urlConnection !=null){
                        // Runs on both success and failure, so the connection is always released.
                        urlConnection.disconnect();
                    }
                }
                return null;
            }
        };
        sendJsonToAsyncTask.execute();
    }
    static String sha1hash(String toHash) {
        // getBytes() uses the platform default charset.
        return hashWithAlgorithm(HASH_ALGORITHM, toHash.getBytes());
    }

    private static String hashWithAlgorithm(String algorithm, byte[] bytes) {
        MessageDigest hash = null;
        try {
            hash = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // An unavailable algorithm yields null rather than an exception.
            return null;
        }

        return hashBytes(hash, bytes);
    }

    private static String hashBytes(MessageDigest hash, byte[] bytes) {
        hash.update(bytes);
        byte[] digest = hash.digest();
        StringBuilder builder = new StringBuilder();
        for (byte b : digest) {
            // Each digest byte becomes two hex digits, high nibble first. The mask drops sign
            // extension, so the byte -1 (0xff) gives "f" and "f", and 0x0a gives "0" and "a". A
            // 20-byte SHA-1 digest yields 40 lowercase characters.
            builder.append(Integer.toHexString((b >> 4) & 0xf));
            builder.append(Integer.toHexString((b >> 0) & 0xf));
        }
        return builder.toString();
    }

    protected static String getAppSecret(Context context, String appId){
        // The app id is joined with the salt that the app sets as APP_SECRET_SALT_META_DATA meta-data in its
        // manifest before hashing, so the same app id always yields the same 40-character value;
        // without that salt no secret is sent.
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            // metaData is null when the manifest declares no meta-data, and that case yields null
            // too.
            String salt = metaData == null ? null : metaData.getString(APP_SECRET_SALT_META_DATA);
            return salt == null ? null : sha1hash(appId + salt);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
    // Returns whether the given android.permission is granted
    public static boolean checkPermission(Context context, String permission) {
        // Takes the bare permission name, for example "INTERNET" becomes
        // "android.permission.INTERNET".
        int res = context.checkCallingOrSelfPermission("android.permission." + permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    protected static SharedPreferences getSharedPreferences(Context context) {
        // The store name is PREFS_STORE joined directly to the package name with no separator, so
        // each app gets its own private file.
        return context.getSharedPreferences(PREFS_STORE + context.getPackageName(),
                Context.MODE_PRIVATE);
    }

    protected static void closeQuietly(Closeable closeable) {
        try {
            // A null closeable is ignored, and an IOException is logged instead of thrown.
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ioe) {
          Log.e(LOG_TAG, "Exception in closing object", ioe);
        }
    }

    protected static boolean hasLocationEnabled(String providerName, LocationManager locationManager) {
      boolean locationEnabled = false;
      try{
        // Any exception from the provider lookup, such as an unknown provider, leaves the result
        // false.
        locationEnabled = locationManager.isProviderEnabled(providerName);
      } catch(Exception exception){
      }
      return locationEnabled;
    }

  protected static void sendUserDetailsInBackground(Context context) {
    Intent intent = new Intent(context, GcmNotificationIntentService.class);
    intent.setAction("get_first_boot_data ");
    // Delegates the first-run upload to GcmNotificationIntentService, selected by this action
    // string.
    context.startService(intent);
  }

  protected static JSONObject getUserDetails(Context context) {
    // sdkVersion is always present. The advertising info, device id and device info are each added
    // only when their lookup returns non-null.
    JSONObject userDetailsJsonObject = new JSONObject();
    try {
      userDetailsJsonObject.put("sdkVersion", SDK_VERSION);
      JSONObject advertisingIdInfo = UserDetails.getAdvertisingIdInfo(context);
      if (advertisingIdInfo != null) {
        userDetailsJsonObject.put("advInfo", advertisingIdInfo);
      }
      String deviceId = UserDetails.getDeviceId(context);
      if (deviceId != null) {
        userDetailsJsonObject.put("deviceId", deviceId);
      }
      JSONObject deviceInfo = UserDetails.getDeviceInfo();
      if (deviceInfo != null) {
        userDetailsJsonObject.put("deviceInfo ", deviceInfo);
      }
    } catch (JSONException e) {
        log(LoggingBehavior.INCLUDE_LOCAL_DEBUG,"Exception",
            "exception in fetching user details",e);
    }
    // If a put throws partway, the fields added so far are still returned.
    return userDetailsJsonObject;
  }

    /**
     * Converts one flat level of JSON. Lookup is by exact class, so only Boolean, Integer, Long,
     * Double and String values are accepted. A nested JSONObject or JSONArray throws
     * IllegalArgumentException and stops the conversion. For example, {"a":1,"b":"x","c":null}
     * puts an int a and a string b, and leaves c out.
     */
    public static Bundle convertToBundle(JSONObject jsonObject) throws JSONException {
        Bundle bundle = new Bundle();
        Iterator<String> jsonIterator = jsonObject.keys();
        while(jsonIterator.hasNext()){
            String key = jsonIterator.next();
            Object value = jsonObject.get(key);
            // JSON nulls are skipped, so those keys are absent from the Bundle rather than stored
            // as null.
            if (value == null || value == JSONObject.NULL) {
                continue;
            }

            Setter setter = SETTERS.get(value.getClass());
            if (setter == null) {
                throw new IllegalArgumentException("Unsupported type: " + value.getClass());
            }
            setter.setOnBundle(bundle, key, value);
        }
        return bundle;
    }

  public static void setPreference(String key, String value, Context context) {
      SharedPreferences.Editor editor = getSharedPreferences(context).edit();
      editor.putString(key, value);
      // apply() writes to disk asynchronously, but the in-memory value is visible to later reads
      // right away.
      editor.apply();
  }

  public static void setPreference(String key, long value, Context context) {
    SharedPreferences.Editor editor = getSharedPreferences(context).edit();
    editor.putLong(key, value);
    editor.apply();
  }

  public static void setPreference(String key, Boolean value, Context context) {
    SharedPreferences.Editor editor = getSharedPreferences(context).edit();
    editor.putBoolean(key, value);
    editor.apply();
  }

  /**
   * Strategy for putting one typed value into a Bundle. Each SETTERS entry casts the value to its
   * own registered class.
   */
  public interface Setter {
        void setOnBundle(Bundle bundle, String key, Object value) throws JSONException;
    }
}
