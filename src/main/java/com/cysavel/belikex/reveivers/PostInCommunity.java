/*
 * Answers any broadcast it is registered for by showing a long toast with fixed text; the intent
 * is not read.
 */
package com.cysavel.belikex.reveivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class PostInCommunity extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Toast.makeText(context, "here", Toast.LENGTH_LONG).show();
    }
}
