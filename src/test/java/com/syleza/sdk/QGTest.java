/*
 * Tests the SDK end to end under Robolectric. What it sends is found by polling the log named by
 * the qg.log property, where the local analytics server writes each POST as a "<path> <body>"
 * line. The first test covers app start: a launch event, a profile, and a user-details send made
 * when the get_first_boot_data service intent is handled by hand. The push test calls
 * GcmNotificationIntentService's onHandleIntent directly, then checks which notification ids later
 * events carry before a click, after a click and once the windows are set to zero. tearDown waits
 * for pending sends, so one test's sends do not outlive its Application.
 */
package com.syleza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.cysavel.belikex.activities.CommunityActivity;
import com.parse.TestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Optional;

/**
 * The SDK as the app starts it, against the analytics stand-in that the README's servers run;
 * what reaches the stand-in is read back from its log.
 */
@RunWith(RobolectricTestRunner.class)
public class QGTest {
    /**
     * Robolectric makes a new Application for every test, which is why tearDown resets static
     * state.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    /**
     * create() builds the service, then onHandleIntent is called on the test thread instead of
     * going through the service's worker thread.
     */
    private static void handle(Intent intent) {
        Robolectric.buildIntentService(GcmNotificationIntentService.class, intent).create().get().onHandleIntent(intent);
    }

    /** The stand-in's line for this device's user that holds every part, once it has arrived. */
    private String sent(String... parts) throws Exception {
        // Filtering on this device's stored user id keeps lines from other runs in the shared log
        // from matching.
        String user = "\"userId\":" + Utility.getSharedPreferences(app).getLong(Utility.QG_USER_ID, -1);
        // The SDK posts asynchronously, so the whole log is reread up to 200 times, 50 ms apart,
        // which comes to about 10 s.
        for (int i = 0; i < 200; i++) {
            Optional<String> line = Files.readAllLines(Paths.get(System.getProperty("qg.log"))).stream()
                    .filter(l -> l.contains(user) && java.util.Arrays.stream(parts).allMatch(l::contains))
                    .findFirst();
            if (line.isPresent())
                return line.get();
            Thread.sleep(50);
        }
        throw new AssertionError("the stand-in got no " + String.join(" ", parts));
    }

    @Test
    public void appStartSendsLaunchGcmIdAndUserDetails() throws Exception {
        // The trailing space ties the match to the end of the path in the "<path> <body>" line
        // format.
        sent("events ", "\"eventName\":\"app_launched\"", "\"appId\":\"belikex\"");
        // The profile's gcmId must start with the sender prefix, and the same line must report an
        // error count of 0.
        assertTrue(sent("profiles ", "\"gcmId\":\"belikex-sender:").contains("\"qgErrCount\":0"));

        // Action strings are compared exactly, trailing space included. Handling this intent is
        // what produces the user-details send.
        Intent firstBoot = shadowOf(app).getNextStartedService();
        assertEquals("get_first_boot_data ", firstBoot.getAction());
        handle(firstBoot);
        JSONObject details = new JSONObject(sent("user-details ").substring("user-details ".length()));
        assertEquals(Utility.SDK_VERSION, details.getString("sdkVersion"));
        assertFalse(details.getJSONObject("advInfo").getBoolean("limitAdTracking"));
        assertEquals(android.os.Build.MODEL, details.getJSONObject("deviceInfo ").getString("model"));
        assertFalse(details.has("deviceId"));

        // The secret is made with the salt that the app's manifest gives, not one of the SDK's.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("com.syleza.sdk.APP_SECRET_SALT", "test-salt");
        // The salt is set before this event, so the appSecret the event carries is the sha1 of the
        // app id "belikex" with the salt appended.
        QG.getInstance(app).logEvent("salted");
        sent("salted", "\"appSecret\":\"" + Utility.sha1hash("belikextest-salt") + "\"");
    }

    @Test
    public void pushIsStoredShownAndAttributesLaterEventsWhileInsideTheWindows() throws Exception {
        QG qg = QG.getInstance(app);
        // Expiry is in epoch seconds, one hour ahead, so the stored entry is not dropped as
        // expired.
        long expiry = System.currentTimeMillis() / 1000 + 3600;
        handle(new Intent().putExtra("message", "{\"source\":\"QG\",\"notificationId\":77,\"title\":\"Hi\","
                + "\"message\":\"Be like Bill\",\"expiry\":" + expiry + "}"));

        // The message is stored under its notificationId, and the same id names the notification
        // that is shown.
        assertEquals(77, qg.getStoredNotification().getJSONObject(0).getLong("notificationId"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(77);
        assertEquals("Hi", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Be like Bill", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // notification_received carries its id as a parameter and is not attributed to itself.
        assertFalse(sent("notification_received", "\"parameters\":{\"notificationId\":77}").contains("77}],"));

        // Before any click, the event carries the notification id but no last-clicked id.
        qg.logEvent("before_click");
        assertFalse(sent("before_click", "\"notificationId\":77").contains("lastClkdNotId"));

        // Firing the notification's content intent through the service sends notification_clicked
        // and opens CommunityActivity.
        handle(shadowOf(shown.contentIntent).getSavedIntent());
        sent("notification_clicked", "\"lastClkdNotId\":77");
        assertEquals(CommunityActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The value 2.5 passed with the event shows up in the sent line as vts.
        qg.logEvent("after_click", 2.5);
        sent("after_click", "\"notificationId\":77", "\"lastClkdNotId\":77", "\"vts\":2.5");

        // With both windows at 0 the event falls outside them. "otId" is a substring of
        // lastClkdNotId, so the check below catches that key.
        qg.setAttributionWindow(0);
        qg.setClickAttributionWindow(0);
        qg.logEvent("outside_windows");
        String outside = sent("outside_windows");
        assertFalse(outside.contains("otId"));
        assertFalse(outside.contains("\"notificationId\""));
    }

    @Test
    public void aMessageThatIsNotQGsIsLeftAlone() throws Exception {
        // A message whose source is "other" is neither stored nor shown.
        handle(new Intent().putExtra("message", "{\"source\":\"other\",\"notificationId\":5,\"title\":\"x\"}"));
        assertEquals(0, QG.getInstance(app).getStoredNotification().length());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());
        // Text that is not JSON makes isQGMessage return false rather than throw.
        assertFalse(QG.isQGMessage("not json"));
    }
}
