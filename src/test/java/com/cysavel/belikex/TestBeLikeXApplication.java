package com.cysavel.belikex;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

/**
 * Robolectric runs this in place of BeLikeXApplication (it looks for "Test" + the manifest's
 * application class). It grants the manifest's permissions first, as Android does at install, so
 * that Parse finds ACCESS_NETWORK_STATE granted when it starts.
 */
public class TestBeLikeXApplication extends BeLikeXApplication {

    @Override
    public void onCreate() {
        try {
            // Granting must happen before super.onCreate, which initializes Parse.
            shadowOf(this).grantPermissions(getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed. Failing here stops a run that would
            // otherwise start without permissions.
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
