/*
 * Preference screen that shows the stored username as read-only and reacts to three rows:
 * disconnect, clear cache and app version. Disconnect asks for confirmation in a dialog, then
 * clears the stored account and goes back to the login screen. Clear cache empties the app
 * repository and shows a toast. The version row carries the app version in its title and opens the
 * About screen.
 */
package com.bradetix.mind42.activity;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.bradetix.mind42.R;
import com.bradetix.mind42.dialog.DisconnectAccountDialog;
import com.bradetix.mind42.kernel.M42Application;
import com.bradetix.mind42.kernel.M42Preferences;
import com.bradetix.mind42.utils.SystemUtils;

public class SettingsActivity extends PreferenceActivity
						implements Preference.OnPreferenceClickListener {

	/*
	 * Preferences Tags
	 */
	private final static String KEY_PREF_ACCOUNT_NAME 			= "pref_key_account_name";
	private final static String KEY_PREF_ACCOUNT_DISCONNECT	= "pref_key_account_disconnect";
	private final static String KEY_PREF_ACCOUNT_CLEAR_CACHE	= "pref_key_account_clear_cache";
	private final static String KEY_PREF_ABOUT_APP_VERSION	= "pref_key_app_version";

	/**
	 * Preferences reference
	 */
	private Preference mPrefAccountName;
	private Preference mPrefAccountDisconnect;
	private Preference mPrefAccountClearCache;
	private Preference mPrefAboutAppVersion;

	/**
	 * Activity member variables
	 */
	M42Preferences mPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Preferences are built from XML before findPreference runs, so the keys above must match
		// that resource.
		addPreferencesFromResource(R.xml.preferences);

		mPrefAccountName 		= findPreference(KEY_PREF_ACCOUNT_NAME);
		mPrefAccountDisconnect 	= findPreference(KEY_PREF_ACCOUNT_DISCONNECT);
		mPrefAccountClearCache 	= findPreference(KEY_PREF_ACCOUNT_CLEAR_CACHE);
		mPrefAboutAppVersion	= findPreference(KEY_PREF_ABOUT_APP_VERSION);

		// The version is attached to the title, for example "<title> 1.2".
		mPrefAboutAppVersion.setTitle(getString(R.string.pref_app_version_title) + " " + SystemUtils.getAppVersion(this));
		
		loadStoredPreferences();
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Only disconnect reports the click as consumed. Clear cache and version do their work but
		// still return false.
		boolean consumed = false;

		if (preference.equals(mPrefAccountDisconnect)) {
			showDisconnectAccountDialog();
			consumed = true;
		} else if (preference.equals(mPrefAccountClearCache)) {
			clearCache();
		} else if (preference.equals(mPrefAboutAppVersion)) {
			displayAboutActivity();
		}

		return consumed;
	}

	private void loadStoredPreferences() {
		mPrefs = M42Application.getInstance().prefs;

		// The account row is display-only: it is disabled, and its summary is the stored username,
		// or an empty string when none is stored.
		mPrefAccountName.setEnabled(false);
		mPrefAccountName.setSummary(mPrefs.load().getString(M42Preferences.PREF_USERNAME, ""));

		mPrefAccountDisconnect.setOnPreferenceClickListener(this);
		mPrefAccountClearCache.setOnPreferenceClickListener(this);
		mPrefAboutAppVersion.setOnPreferenceClickListener(this);
	}

	private void displayLoginActivity() {
		Intent intent = new Intent(this, LoginActivity.class);

		// CLEAR_TOP with NEW_TASK removes any activities above an existing login screen. Finishing
		// this screen means back does not return to settings.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
						Intent.FLAG_ACTIVITY_NEW_TASK);

		startActivity(intent);
		finish();
	}

	private void clearCache() {

		M42Application.getInstance().repo.clear();

		Toast.makeText(this, getString(R.string.toast_cache_cleared), Toast.LENGTH_LONG)
			.show();
	}
	
	private void displayAboutActivity() {
		Intent intent = new Intent(this, AboutActivity.class);

		startActivity(intent);
	}

	private void showDisconnectAccountDialog() {
		DisconnectAccountDialog disconnectAccountDialog 
				= new DisconnectAccountDialog();

		disconnectAccountDialog.setDisconnectAccountListener(
				new DisconnectAccountDialog.DisconnectAccountDialogListener() {

			@Override
			public void onDisconnectAccountPositiveClicked(DialogFragment dialog) {

				// The stored account is cleared before the login screen opens.
				M42Application.getInstance().clearStoredAccount();

				displayLoginActivity();
			}

			@Override
			public void onDisconnectAccountNegativeClicked(DialogFragment dialog) { 
				dialog.dismiss();
			}			
		});

		// The dialog is an android.app.DialogFragment, so it is shown through the platform
		// fragment manager.
		disconnectAccountDialog.show(getFragmentManager(), "CreateMindmapDialog");
	}

}
