package com.syleza.sdk;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The parts of the user details that Utility.getUserDetails sends once, at the first start; each
 * answers null when it can't be had.
 */
public class UserDetails {
    private static final String LOG_TAG = UserDetails.class.getSimpleName();

    /**
     * Talks to Google Play services, so it must not run on the main thread.
     */
    protected static JSONObject getAdvertisingIdInfo(Context context) {
        try {
            // Throws when Play services is missing or unavailable. Every exception yields null.
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            return new JSONObject()
                    .put("advertisingId", info.getId())
                    .put("limitAdTracking", info.isLimitAdTrackingEnabled());
        } catch (Exception e) {
            Utility.log(LoggingBehavior.INCLUDE_LOCAL_DEBUG, LOG_TAG, "No advertising id: %s", e);
            return null;
        }
    }

    /**
     * The device id only when READ_PHONE_STATE is granted.
     */
    protected static String getDeviceId(Context context) {
        // Checked first because getDeviceId throws without this permission.
        if (!Utility.checkPermission(context, "READ_PHONE_STATE")) {
            return null;
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }

    protected static JSONObject getDeviceInfo() {
        try {
            return new JSONObject()
                    .put("manufacturer", Build.MANUFACTURER)
                    .put("model", Build.MODEL)
                    .put("osVersion", Build.VERSION.RELEASE)
                    .put("sdkLevel", Build.VERSION.SDK_INT);
        } catch (JSONException e) {
            // put declares JSONException. With these string and int values it is not expected, but
            // it yields null like the other getters.
            return null;
        }
    }
}
