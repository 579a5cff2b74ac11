/*
 * Robolectric tests of the settings screen, run after signing in and saving a user named Ada so
 * the account preferences have something to show. Each test reaches a preference by its key and
 * calls its click listener directly. It then drains the main looper so that dialogs, toasts,
 * started activities and cache work posted by the listener have happened before the asserts. The
 * disconnect and about tests go on to build the activity named in the started intent, so they also
 * check the login page the web view loads and the licence list the about screen shows.
 */
package com.bradetix.mind42.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.anupcowkur.reservoir.Reservoir;
import com.bradetix.mind42.R;
import com.bradetix.mind42.StandInTest;
import com.bradetix.mind42.kernel.M42Application;
import com.bradetix.mind42.models.M42UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsActivityTest extends StandInTest {

    private SettingsActivity activity;

    /**
     * Runs before every test. The user is saved before the activity is built, because setup() runs
     * the activity up to resumed and the account preference shows the saved name.
     */
    @Before
    public void signInAndOpenSettings() throws Exception {
        signIn();
        M42UserInfo user = new M42UserInfo();
        user.name = "Ada";
        M42Application.getInstance().saveUserInfo(user);
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Calls the preference's own click listener, as a tap would, without going through a view. An
     * unknown key makes findPreference return null and the call throw. Idling the main looper
     * afterwards runs whatever the listener posted.
     */
    private Preference click(String key) {
        Preference preference = activity.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return preference;
    }

    @Test
    public void showsTheAccountNameAndTheAppVersion() {
        Preference name = activity.findPreference("pref_key_account_name");
        assertEquals("Ada", name.getSummary().toString());
        // The account name is shown but can't be tapped.
        assertFalse(name.isEnabled());
        assertEquals("Version 1.0", activity.findPreference("pref_key_app_version").getTitle().toString());
    }

    @Test
    public void disconnectClearsTheAccountAndAsksToSignInAgain() {
        // The first round answers the confirmation with its negative button: the dialog closes and
        // the account stays.
        click("pref_key_account_disconnect");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(M42Application.getInstance().hasExistingAccount());

        click("pref_key_account_disconnect");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        M42Application application = M42Application.getInstance();
        assertFalse(application.hasExistingAccount());
        assertEquals("", application.prefs.load().getString("username", ""));
        Intent login = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // Builds the login activity from that same intent to check that it starts sign-in, with
        // its web view loading a page under the server's /auth path.
        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        WebView webView = loginActivity.findViewById(R.id.webView);
        assertTrue(Shadows.shadowOf(webView).getLastLoadedUrl().startsWith(server.baseUrl() + "/auth"));
    }

    @Test
    public void clearCacheEmptiesTheCache() throws Exception {
        // The entry is put and checked first, so its later absence shows that the clear removed it
        // rather than that it was never there.
        Reservoir.put("kept", "value");
        assertTrue(cached("kept"));

        click("pref_key_account_clear_cache");

        assertFalse(cached("kept"));
        assertEquals("Cache cleared", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutListsTheLicencesAndShowsTheirText() {
        // The version preference also leads to the about screen.
        click("pref_key_app_version");
        Intent about = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());

        AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        ListView licences = aboutActivity.findViewById(R.id.listView);
        // Eight licences are listed, and the fourth row (index 3) is Jackson's, with its author
        // and an https link.
        assertEquals(8, licences.getAdapter().getCount());
        View row = licences.getAdapter().getView(3, null, licences);
        assertEquals("Jackson", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("FasterXML", ((TextView) row.findViewById(R.id.author)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.url)).getText().toString().startsWith("https://"));

        // Each row's licence text starts hidden, and clicking licenceDetail toggles it: GONE, then
        // VISIBLE, then GONE again after the second click.
        View content = row.findViewById(R.id.content);
        assertEquals(View.GONE, content.getVisibility());
        row.findViewById(R.id.licenceDetail).performClick();
        assertEquals(View.VISIBLE, content.getVisibility());
        row.findViewById(R.id.licenceDetail).performClick();
        assertEquals(View.GONE, content.getVisibility());
    }
}
