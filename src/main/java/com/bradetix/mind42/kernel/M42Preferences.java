/*
 * Wraps one private SharedPreferences file, named by PREFS_NAME, together with the key names
 * stored in it.
 */
package com.bradetix.mind42.kernel;

import android.content.Context;
import android.content.SharedPreferences;

public class M42Preferences {

    private static final String PREFS_NAME = "M42Prefs";

    public static final String PREF_USERNAME = "username";

    public static final String PREF_SORT_METHOD_INDEX = "sortMethodIndex";

    public static final String PREF_ACCESS_TOKEN = "accessToken";

    public static final String PREF_REFRESH_TOKEN = "refreshToken";

    public static final String PREF_REFRESH_TOKEN_DATE = "refreshTokenDate";

    public static final String PREF_ACCESS_TOKEN_EXPIRES_IN = "accessTokenExpiresIn";

    private Context mContext;

    public M42Preferences(Context context) {
        mContext = context;
    }

    /**
     * Returns a new editor on each call; changes are saved only when the caller calls apply or
     * commit, as M42Application does.
     */
    public SharedPreferences.Editor edit() {
        return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
    }

    public boolean clear() {
        // Removes every key and writes synchronously with commit; the boolean is true when the
        // write succeeded.
        return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
    }

    public SharedPreferences load() {
        return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
