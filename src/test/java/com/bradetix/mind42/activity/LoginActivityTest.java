package com.bradetix.mind42.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;
import android.widget.Button;

import com.bradetix.mind42.R;
import com.bradetix.mind42.kernel.M42Application;
import com.bradetix.mind42.kernel.M42Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void startRequestsTheSignInPage() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        M42Application application = M42Application.getInstance();
        assertNotNull(application.repo);
        assertFalse(M42Constants.LIST_NODE_ICON_ITEM.isEmpty());
        assertNotNull(M42Constants.LINK_ICON);

        WebView webView = activity.findViewById(R.id.webView);
        String url = Shadows.shadowOf(webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith(M42Constants.BASE_URL + "/auth?response_type=code"));
        Button signUp = activity.findViewById(R.id.signUp);
        System.out.println("LoginActivity shows the sign-in page " + url + " and the button '" + signUp.getText() + "'");
    }
}
