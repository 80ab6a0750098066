/*
 * Plain stand-in for Google Play services' GoogleCloudMessaging, which no registry here serves.
 * register answers a registration id made on this device; send keeps the upstream messages.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    public final List<Bundle> sent = new ArrayList<Bundle>();

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        return senderIds[0] + ":" + UUID.randomUUID();
    }

    public void send(String to, String msgId, Bundle data) throws IOException {
        sent.add(data);
    }
}
