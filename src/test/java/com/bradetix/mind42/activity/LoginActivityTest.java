/*
 * Drives LoginActivity against the stub. It checks the sign-in page the activity loads, the
 * redirect handling of its WebViewClient, a saved account skipping sign-in, recreation and the
 * sign-up button. redirectOf plays the browser: it fetches the auth URL and returns the redirect
 * the stub answers with. The tests then give that URL to the client as a navigation.
 */
package com.bradetix.mind42.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.bradetix.mind42.R;
import com.bradetix.mind42.StandInTest;
import com.bradetix.mind42.kernel.M42Application;
import com.bradetix.mind42.kernel.M42Constants;
import com.bradetix.mind42.kernel.M42Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.net.HttpURLConnection;
import java.net.URL;

public class LoginActivityTest extends StandInTest {

    @Test
    public void startRequestsTheSignInPage() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        M42Application application = M42Application.getInstance();
        assertNotNull(application.repo);
        // Starting the activity must also have filled the constants' node icon list and link icon.
        assertFalse(M42Constants.LIST_NODE_ICON_ITEM.isEmpty());
        assertNotNull(M42Constants.LINK_ICON);

        WebView webView = activity.findViewById(R.id.webView);
        // The shadow records the last URL given to loadUrl. It must be the stub's auth endpoint
        // with the authorization-code response type.
        String url = Shadows.shadowOf(webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.baseUrl() + "/auth?response_type=code"));
        Button signUp = activity.findViewById(R.id.signUp);
        // Only prints, for the test output; it asserts nothing.
        System.out.println("LoginActivity shows the sign-in page " + url + " and the button '" + signUp.getText() + "'");
    }

    @Test
    public void signInExchangesTheCodeAndOpensTheMindmapList() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        // The client the activity installed is called directly, as the WebView would call it on a
        // navigation.
        WebViewClient client = Shadows.shadowOf(webView).getWebViewClient();
        String redirect = redirectOf(Shadows.shadowOf(webView).getLastLoadedUrl());

        // A redirect whose state is not the one sent exchanges nothing.
        assertFalse(client.shouldOverrideUrlLoading(webView, redirect.replaceFirst("state=\\w+", "state=OTHER")));
        // One without a code starts the sign-in again, with a new state, in place of the redirect.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://localhost:8080/mind42?error=denied"));
        String retried = Shadows.shadowOf(webView).getLastLoadedUrl();
        assertNotEquals(retried, redirect);

        // true means the client handled the redirect itself instead of letting the WebView load
        // it.
        assertTrue(client.shouldOverrideUrlLoading(webView, redirectOf(retried)));
        M42Application application = M42Application.getInstance();
        // The code exchange runs in the background; this waits until the application holds an
        // account.
        waitFor(application::hasExistingAccount);
        ShadowActivity shadowActivity = Shadows.shadowOf(activity);
        // Next the list screen starts and the login screen finishes.
        assertEquals(MindmapListAndGroupActivity.class.getName(), shadowActivity.getNextStartedActivity().getComponent().getClassName());
        waitFor(activity::isFinishing);
        // Checks the user name that the sign-in stored in preferences.
        assertEquals("Stand-in User", application.prefs.load().getString(M42Preferences.PREF_USERNAME, null));
    }

    @Test
    public void recreatedScreenShowsOneSignInForm() {
        // recreate destroys the activity and rebuilds it from its saved state, so a form added on
        // every creation would show twice.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().recreate().get();
        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void savedAccountSkipsSignIn() throws Exception {
        // Tokens saved before the activity starts make it forward to the list at once and finish
        // itself.
        signIn();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(MindmapListAndGroupActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signUpOpensTheBrowser() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.signUp).performClick();
        // Lets the click listener take clicks again.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        // The button opens a VIEW intent whose URL ends in /signup.
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertTrue(next.getDataString().endsWith("/signup"));
    }

    /**
     * The stand-in's answer to the sign-in page: a redirect with the code and the state.
     */
    private static String redirectOf(String authUrl) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(authUrl).openConnection();
        connection.setInstanceFollowRedirects(false);
        // Redirects are not followed, so the 302 and its Location can be checked.
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }
}
