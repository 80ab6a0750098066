/*
 * Holds a meme image file name and a display name made from it, such as "cat_face.jpg" becoming
 * "cat face".
 */
package com.cysavel.belikex.model;

import android.util.Log;

public class Meme {
    private static final String TAG = Meme.class.getSimpleName();
    public String imageName;
    public String name;

    public Meme(String imageName) {
        Log.v(TAG, imageName);
        this.imageName = imageName;
        this.name = imageName.replaceAll("_", " ").replace(".jpg", "");
    }
}
