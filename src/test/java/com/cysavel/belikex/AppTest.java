/*
 * Robolectric tests for three app-wide pieces: the PostInCommunity receiver, saving a bitmap as a
 * JPEG in public storage, and the diagnostic text.
 */
package com.cysavel.belikex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import com.cysavel.belikex.activities.LoginActivity;
import com.cysavel.belikex.reveivers.PostInCommunity;
import com.cysavel.belikex.utils.Utils;
import com.parse.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Runs after every test in the class, pass or fail.
     */
    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void broadcastToPostInCommunityShowsHere() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(app, PostInCommunity.class));
        // Broadcasts are delivered on the main looper, so it is idled before the toast is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("here", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bitmapIsSavedAsJpegInThePublicFolder() throws Exception {
        Bitmap meme = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // LoginActivity serves only as a context here; its onCreate needs no shared state.
        File file = Utils.bitmapConvertToFileAndSave(Robolectric.buildActivity(LoginActivity.class).setup().get(), meme);

        assertEquals(Environment.getExternalStoragePublicDirectory("BeLikeX"), file.getParentFile());
        assertTrue(file.getName().matches("BeLikeX_\\d{14}\\.jpg"));
        try (FileInputStream in = new FileInputStream(file)) {
            // 0xFF then 0xD8 is the JPEG start-of-image marker, so the file is JPEG whatever its
            // extension says.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getAbsolutePath()));
    }

    @Test
    public void diagnosticDataNamesTheAppsIdAndVersion() {
        String data = Utils.getDiagnosticData(RuntimeEnvironment.getApplication());
        // The trailing newline makes each check match the whole value, so App Version: 1.0.1 would
        // fail.
        assertTrue(data, data.contains("App Id: com.cysavel.belikex\n"));
        assertTrue(data, data.contains("App Version: 1.0\n"));
    }
}
