/*
 * Keeps received notification messages as a JSON array string under one shared-preferences key.
 * storeNotification reads that array, prunes expired entries through deleteExpiredNotifications,
 * appends the message and commits it back. getStoredNotification reads the same key without
 * changing it.
 */
package com.syleza.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationStorage {
	private static final String LOG_TAG = NotificationStorage.class.getSimpleName();
	private static final int MAX_STORED_NOTIFICATIONS = 20;

	protected static void storeNotification(Context context, JSONObject msg){
		JSONArray notificationJsonArray = null;
		SharedPreferences sharedPreferences= Utility.getSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		String notificationString = sharedPreferences.getString("notificationStringArray","[]");
		try {
			notificationJsonArray = new JSONArray(notificationString);
			// At the limit of 20, the whole array is replaced by one holding only the new message,
			// expired or not.
			if (notificationJsonArray.length()<MAX_STORED_NOTIFICATIONS){
				// Time is passed in seconds, so each expiry is compared as epoch seconds.
				notificationJsonArray = deleteExpiredNotifications(notificationJsonArray, System.currentTimeMillis() / 1000L);
				notificationJsonArray.put(msg);
			}
			else {
				notificationJsonArray = new JSONArray();
				notificationJsonArray.put(msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		editor.putString("notificationStringArray", notificationJsonArray.toString());
		editor.commit();
		LoggingBehavior loggingBehavior = LoggingBehavior.INCLUDE_LOCAL_DEBUG;
		Utility.log(loggingBehavior,LOG_TAG,"Stored Notifications");
		Utility.log(loggingBehavior, LOG_TAG, "Number of stored notifications: %s", notificationJsonArray.length());
		Utility.log(loggingBehavior, LOG_TAG, "Notifications: " + notificationJsonArray.toString());
		Utility.log(loggingBehavior, LOG_TAG, "Current time: %s" + System.currentTimeMillis()/1000L);
	}

	protected static JSONArray deleteExpiredNotifications(JSONArray notificationJsonArray, Long expiry){
		int length = notificationJsonArray.length();
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < length; i++){
			JSONObject jsonObject;
			try {
				jsonObject = notificationJsonArray.getJSONObject(i);
				// Kept only if strictly later than the given time; an entry that is not an object
				// or lacks a numeric expiry throws, is logged and dropped.
				if (jsonObject.getLong("expiry")>expiry){
					jsonArray.put(jsonObject);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonArray;
	}

	protected static JSONArray getStoredNotification(Context context){
		JSONArray notificationJsonArray = null;
		SharedPreferences sharedPreferences=Utility.getSharedPreferences(context);
		// With nothing stored, the default yields an empty array; a malformed string leaves the
		// result null.
		String notificationString = sharedPreferences.getString("notificationStringArray","[]");
		try {
			notificationJsonArray = new JSONArray(notificationString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return  notificationJsonArray;
	}
}
