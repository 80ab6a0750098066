package com.cysavel.belikex.utils;

import android.content.Context;
import android.content.Intent;

public class ImagePicker {

    /**
     * An intent that picks an image on the device; the result's data is the picked image's Uri.
     */
    public static Intent getPickImageIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any image type. FeedRepliesActivity opens the returned Uri with its ContentResolver.
        intent.setType("image/*");
        return intent;
    }
}
