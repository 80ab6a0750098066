package com.cysavel.belikex;

import android.app.Application;

import com.parse.Parse;
import com.syleza.sdk.QG;

/**
 * Connects Parse to the server named in the string resources and starts the analytics and push
 * SDK once per process.
 */
public class BeLikeXApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Parse must be initialized before any ParseQuery or ParseUser call in the activities.
        // Application.onCreate runs before any activity is created.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
        QG.getInstance(this).onStart(getString(R.string.qg_app_id), getString(R.string.gcm_sender_id));
    }
}
