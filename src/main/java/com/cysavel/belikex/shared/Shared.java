/*
 * Static holders for app-wide values: image directory, community post being viewed, selected meme
 * bitmap and temp-file name.
 */
package com.cysavel.belikex.shared;

import android.graphics.Bitmap;

import com.cysavel.belikex.model.Feed;

import java.io.File;

public class Shared {

    public static File imagesDir;
    public static Feed currentCommunityMeme = null;

    public static final String TEMP_IMAGE_NAME = "belikexTemp";

    public static Bitmap selectedMeme;

}
