/*
 * Handles three kinds of intent on the IntentService worker thread, one at a time. The first-start
 * action initializes QG and logs the user details. The click action from one of its own
 * notifications records the click and opens the app. Any other intent is read as a push whose
 * "message" extra holds JSON; onMessage stores it, records its receipt and builds a notification
 * whose tap sends the click action back to this service.
 */
package com.syleza.sdk;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Does the SDK's work off the main thread: sends the user details at the first start, shows the
 * push messages that carry "source": "QG", and records a tap on one of them.
 */
public class GcmNotificationIntentService extends IntentService {
    private static final String LOG_TAG = GcmNotificationIntentService.class.getSimpleName();
    // Utility.sendUserDetailsInBackground sends this action, trailing space included.
    private static final String ACTION_FIRST_BOOT = "get_first_boot_data ";
    private static final String ACTION_CLICK = "com.syleza.sdk.NOTIFICATION_CLICKED";
    private static final String NOTIFICATION_ID = "notificationId";
    private static final String CHANNEL_ID = "qg";

    public GcmNotificationIntentService() {
        super(LOG_TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        QG qg = QG.getInstance(this);
        if (ACTION_FIRST_BOOT.equals(intent.getAction())) {
            qg.initialize();
            qg.logDataPoint(Utility.USER_DETAILS, Utility.getUserDetails(this));
        } else if (ACTION_CLICK.equals(intent.getAction())) {
            // The id travels in the click intent's extra; 0 is read if it is missing.
            qg.setNotificationAndTime(QG.LAST_CLICK_NOTIFICATION, intent.getLongExtra(NOTIFICATION_ID, 0));
            qg.logEvent("notification_clicked");
            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // A service has no task of its own, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launch);
        } else {
            String message = intent.getStringExtra("message");
            // Pushes from other senders, or with no message, are ignored; malformed JSON is logged
            // and dropped.
            if (message != null && QG.isQGMessage(message)) {
                try {
                    onMessage(qg, new JSONObject(message));
                } catch (JSONException e) {
                    Utility.log(LoggingBehavior.DEVELOPER_ERRORS, LOG_TAG, "Bad message %s", e);
                }
            }
        }
    }

    private void onMessage(QG qg, JSONObject msg) throws JSONException {
        // Read first, so a push without a notificationId throws before anything is stored or
        // shown.
        long notificationId = msg.getLong(NOTIFICATION_ID);
        NotificationStorage.storeNotification(this, msg);
        qg.setNotificationAndTime(QG.LAST_NOTIFICATION, notificationId);
        qg.logEvent("notification_received", new JSONObject().put(NOTIFICATION_ID, notificationId));

        Intent click = new Intent(this, GcmNotificationIntentService.class)
                .setAction(ACTION_CLICK)
                .putExtra(NOTIFICATION_ID, notificationId);
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(msg.optString("title"))
                .setContentText(msg.optString("message"))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getService(this, (int) notificationId, click,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // Icon and picture are optional and independent: a failed download is logged, and the
        // notification still goes out without it.
        try {
            if (msg.has("iconUrl")) {
                builder.setLargeIcon(ImageUtility.resizeIcon(ImageUtility.downloadCacheImage(msg.getString("iconUrl")), this));
            }
        } catch (IOException e) {
            Utility.log(LoggingBehavior.GCM, LOG_TAG, "No icon: %s", e);
        }
        try {
            if (msg.has("imageUrl")) {
                Bitmap image = ImageUtility.downloadResizeImage(msg.getString("imageUrl"), 2f);
                builder.setStyle(new Notification.BigPictureStyle().bigPicture(image).setSummaryText(msg.optString("message")));
            }
        } catch (IOException e) {
            Utility.log(LoggingBehavior.GCM, LOG_TAG, "No image: %s", e);
        }

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // A channel must exist before notify on Android 8 and later, and calling this again for
        // the same id keeps the existing channel; notify with an id already shown replaces that
        // notification.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
        manager.notify((int) notificationId, builder.build());
    }
}
