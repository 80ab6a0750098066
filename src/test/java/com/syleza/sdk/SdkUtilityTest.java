/*
 * Checks the SDK's helpers under Robolectric. NotificationStorage is tested for dropping expired
 * entries and for what happens past twenty entries. Utility is tested for JSON-to-Bundle
 * conversion, permission checks and logging defaults. ImageUtility is tested for padding a bitmap
 * and for fitting one into a box. The bitmaps are solid red, so single pixels tell transparent
 * padding from image, and NATIVE graphics mode makes those pixels real.
 */
package com.syleza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.parse.TestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SdkUtilityTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    /**
     * Expiry is in epoch seconds, the same unit as now in the tests.
     */
    private static JSONObject message(long id, long expiry) throws Exception {
        return new JSONObject().put("source", "QG").put("notificationId", id).put("expiry", expiry);
    }

    @Test
    public void storageDropsExpiredEntriesAndRestartsTheListAtTwenty() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis() / 1000;
        // Entry 1 expired a second ago, so only entry 2 comes back.
        NotificationStorage.storeNotification(app, message(1, now - 1));
        NotificationStorage.storeNotification(app, message(2, now + 600));
        JSONArray stored = NotificationStorage.getStoredNotification(app);
        assertEquals(1, stored.length());
        assertEquals(2, stored.getJSONObject(0).getLong("notificationId"));

        // Ids 3 to 21 add 19 entries, which makes 20 together with entry 2.
        for (int id = 3; id <= 21; id++)
            NotificationStorage.storeNotification(app, message(id, now + 600));
        assertEquals(20, NotificationStorage.getStoredNotification(app).length());
        // The 21st entry does not push out the oldest one. The list starts over holding only the
        // new entry.
        NotificationStorage.storeNotification(app, message(22, now + 600));
        stored = NotificationStorage.getStoredNotification(app);
        assertEquals(1, stored.length());
        assertEquals(22, stored.getJSONObject(0).getLong("notificationId"));
    }

    @Test
    public void convertToBundleKeepsEachTypeDropsNullsAndRefusesNesting() throws Exception {
        // 12345678901 is above Integer.MAX_VALUE (2147483647), so it stays a Long, while 7 comes
        // back as an Integer.
        Bundle bundle = Utility.convertToBundle(new JSONObject("{\"b\":true,\"i\":7,\"l\":12345678901,"
                + "\"d\":1.5,\"s\":\"text\",\"n\":null}"));
        assertEquals(true, bundle.get("b"));
        assertEquals(7, bundle.get("i"));
        assertEquals(12345678901L, bundle.get("l"));
        assertEquals(1.5, bundle.get("d"));
        assertEquals("text", bundle.get("s"));
        // A JSON null leaves no key at all rather than a key with a null value.
        assertFalse(bundle.containsKey("n"));
        // A nested object throws instead of being converted.
        assertThrows(IllegalArgumentException.class,
                () -> Utility.convertToBundle(new JSONObject("{\"o\":{\"x\":1}}")));
    }

    private static Bitmap solid(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return bitmap;
    }

    @Test
    public void sameResolutionPadsToTheRatioAndLessResolutionFitsAndCentres() throws Exception {
        // Padding 100x200 to a width-to-height ratio of 2 keeps the height at 200 and widens the
        // bitmap to 400. The image is centred at x 150 to 249, so x 100 is transparent and x 200
        // is red.
        Bitmap padded = ImageUtility.sameResolution(solid(100, 200), 2f);
        assertEquals(400, padded.getWidth());
        assertEquals(200, padded.getHeight());
        assertEquals(Color.TRANSPARENT, padded.getPixel(100, 100));
        assertEquals(Color.RED, padded.getPixel(200, 100));

        // lessResolution is private; resizeIcon uses it only on API 19 and below.
        Method fit = ImageUtility.class.getDeclaredMethod("lessResolution", Bitmap.class, int.class, int.class);
        fit.setAccessible(true);
        // Fitting 100x200 into 128x128 scales it by 128/200 = 0.64 to 64x128, centred at x 32 to
        // 95. So x 20 and x 100 are transparent and x 64 is red.
        Bitmap icon = (Bitmap) fit.invoke(null, solid(100, 200), 128, 128);
        assertEquals(128, icon.getWidth());
        assertEquals(128, icon.getHeight());
        assertEquals(Color.TRANSPARENT, icon.getPixel(20, 64));
        assertEquals(Color.RED, icon.getPixel(64, 64));
        assertEquals(Color.TRANSPARENT, icon.getPixel(100, 64));
    }

    @Test
    public void checkPermissionTakesTheShortNameAndLoggingFallsBackToItsDefaults() {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is passed by its short name. INTERNET is granted to the app here and
        // READ_PHONE_STATE is not.
        assertEquals(true, Utility.checkPermission(app, "INTERNET"));
        assertEquals(false, Utility.checkPermission(app, "READ_PHONE_STATE"));

        // Even with the set emptied, GCM and DEVELOPER_ERRORS still report enabled and
        // INCLUDE_LOCAL_DEBUG does not. So those two results come from defaults, not from the set.
        Utility.getLoggingBehaviors().clear();
        assertEquals(false, Utility.isLoggingBehaviorEnabled(LoggingBehavior.INCLUDE_LOCAL_DEBUG));
        assertEquals(true, Utility.isLoggingBehaviorEnabled(LoggingBehavior.GCM));
        assertEquals(true, Utility.isLoggingBehaviorEnabled(LoggingBehavior.DEVELOPER_ERRORS));
    }
}
