/*
 * Stores purchase flags as booleans in one private SharedPreferences file behind a lazily created
 * single instance.
 */
package com.cysavel.belikex.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class BeLikeXPreferences {

    private static Context context;
    private static SharedPreferences preferences;
    private static String preferencesName = "BeLikeXPreferences";

    private static BeLikeXPreferences ourInstance = null;

    /**
     * Only the first call's context is used; later calls return the same instance whatever context
     * they pass.
     */
    public static BeLikeXPreferences getPreferenes(Context context) {
        if(ourInstance == null)
            ourInstance = new BeLikeXPreferences(context);

        return ourInstance;
    }

    private BeLikeXPreferences(Context context) {

        this.context = context;
        preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    /**
     * Keys never set count as not purchased.
     */
    public boolean isPurchased(String key){
        return preferences.getBoolean(key, false);
    }

    public void setPurchaseStatus(String key, boolean status){
        SharedPreferences.Editor sp = preferences.edit();
        sp.putBoolean(key, status);
        // commit() writes synchronously, so the flag is on disk when this returns.
        sp.commit();
    }
}
