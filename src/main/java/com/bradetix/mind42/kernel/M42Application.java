/*
 * Boots process-wide state when Android creates the application: it publishes itself as a static
 * singleton, builds the preferences wrapper, repository manager and three event buses, registers
 * the icon font and fills the shared icon tables. The access and refresh tokens live both in
 * preferences and in two public fields. loadPreferences copies them in, saveAccessTokenData writes
 * both places, and clearStoredAccount empties both. hasExistingAccount reads only the in-memory
 * fields, so it reflects a save at once.
 */
package com.bradetix.mind42.kernel;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.joanzapata.android.iconify.Iconify;
import com.bradetix.mind42.kernel.event.MindMapEvent;
import com.bradetix.mind42.models.AccessTokenData;
import com.bradetix.mind42.models.M42Mindmap;
import com.bradetix.mind42.models.M42MindmapGroup;
import com.bradetix.mind42.models.M42UserInfo;
import com.bradetix.mind42.repo.M42RepoManager;
import com.bradetix.mind42.utils.StringUtils;

import io.fabric.sdk.android.Fabric;

import java.lang.ref.WeakReference;
import java.util.List;

public class M42Application extends Application {

    private static final String TAG = M42Application.class.getSimpleName();

    private static M42Application sInstance;

    public M42Preferences prefs;

    public M42RepoManager repo;

    public RxBus<List<M42MindmapGroup>> busGroups;

    public RxBus<List<M42Mindmap>> busMindmaps;

    public RxBus<MindMapEvent> busMindmapEvent;

    public String accessToken;

    public String refreshToken;

    private WeakReference<Context> mContext;

    private M42ImageFactory mImageFactory;
    
    @Override
    public void onCreate() {
        super.onCreate();

        // Set first so that getInstance returns this object to code such as the M42Context
        // constructor, which reads busMindmapEvent from it.
        sInstance = this;

        Fabric.with(this, new Crashlytics());

        Context context = getApplicationContext();
        mContext = new WeakReference<>(context);
        // prefs must exist before loadPreferences below, which reads the stored tokens through it.
        prefs = new M42Preferences(this);
        repo = new M42RepoManager(context);

        mImageFactory = new M42ImageFactory(context);
        busGroups = new RxBus<>();
        busMindmaps = new RxBus<>();
        busMindmapEvent = new RxBus<>();

        // Load preferences
        loadPreferences();

        // Load the icon font
        Typeface tf = Typeface.createFromAsset(getAssets(), M42Constants.NM_WEBFONT);
        // The glyph map is registered under the "nm" name, and the link icon built below uses
        // GLYPH_LINK, one of this map's keys.
        Iconify.setCustomTypeface(context, tf, "nm", M42Constants.NM_FONT_GLYPHS);

        // Create pre-configured icons that can be used by the user
        mImageFactory.initializeNodeIcons();

        // Create additional icons (link attachment icon)
        mImageFactory.initializeAdditionalIcons();
    }

    public static M42Application getInstance() {
        return sInstance;
    }

    /**
     * Persists a token response and mirrors it into the fields. apply() writes asynchronously, but
     * the fields are set right after, so hasExistingAccount sees the new tokens at once. The save
     * time is stored in epoch milliseconds next to expires_in.
     */
    public void saveAccessTokenData(AccessTokenData accessTokenData) {

        loadPreferences();

        prefs.edit()
                .putString(M42Preferences.PREF_ACCESS_TOKEN, accessTokenData.access_token)
                .putString(M42Preferences.PREF_REFRESH_TOKEN, accessTokenData.refresh_token)
                .putInt(M42Preferences.PREF_ACCESS_TOKEN_EXPIRES_IN, accessTokenData.expires_in)
                .putLong(M42Preferences.PREF_REFRESH_TOKEN_DATE, System.currentTimeMillis())
                .apply();

        accessToken = accessTokenData.access_token;
        refreshToken = accessTokenData.refresh_token;
    }

    public void saveUserInfo(M42UserInfo userInfo) {

        prefs.edit()
                .putString(M42Preferences.PREF_USERNAME, userInfo.name)
                .apply();
    }

    public void handleHttpError(Throwable error, String errorHelper) {

        // The context is held weakly; if it has been collected, the error is only logged and no
        // toast is shown.
        Context context = mContext.get();

        if (context != null) {
            int stringResId = StringUtils.getHumanReadableHttpError(error);
            Toast.makeText(context, stringResId, Toast.LENGTH_SHORT).show();
        } else {
            Log.e(TAG, "Undefined context, cannot handle properly the Http error");
        }
    }

    /**
     * prefs.clear commits synchronously, and setting the fields to empty strings makes
     * hasExistingAccount return false right away.
     */
    public void clearStoredAccount() {

        prefs.clear();
        repo.clear();

        accessToken = "";
        refreshToken = "";

        Log.i(TAG, "Preferences have been cleared");
    }

    public boolean hasExistingAccount() {
        // TextUtils.isEmpty counts both null and "" as empty, so an account needs two non-empty
        // tokens.
        return (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(refreshToken));
    }

    private void loadPreferences() {

        // Missing keys fall back to "", the same value clearStoredAccount sets, so a fresh install
        // and a signed-out state look alike here.
        accessToken = prefs.load().getString(M42Preferences.PREF_ACCESS_TOKEN, "");
        refreshToken = prefs.load().getString(M42Preferences.PREF_REFRESH_TOKEN, "");
    }
}
