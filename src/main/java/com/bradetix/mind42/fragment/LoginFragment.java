/*
 * Runs an OAuth authorization-code login in an embedded web view. When the activity is created it
 * either opens the mindmap list at once, if an account is already saved, or loads an authorize URL
 * carrying a new state value from StringUtils.getCSRF. The web view client watches for the
 * redirect URI, checks the returned state against mCsrf, and exchanges the code for a token; on
 * success the token is saved, the mindmap list is started and user info is loaded, after which the
 * host activity is finished. mActivity is held between onAttach and onDetach so requests can be
 * built with it and cancelled on detach.
 */
package com.bradetix.mind42.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.bradetix.mind42.R;
import com.bradetix.mind42.activity.MindmapListAndGroupActivity;
import com.bradetix.mind42.http.M42HttpRequest;
import com.bradetix.mind42.http.M42HttpRequestListener;
import com.bradetix.mind42.kernel.M42Application;
import com.bradetix.mind42.kernel.M42Constants;
import com.bradetix.mind42.models.AccessTokenData;
import com.bradetix.mind42.models.M42UserInfo;
import com.bradetix.mind42.request.M42AccessTokenRequest;
import com.bradetix.mind42.request.M42UserInfoRequest;
import com.bradetix.mind42.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class LoginFragment extends Fragment {

    private final static String TAG = "LoginFragment";
    private static final String URL_SIGNUP = "https://mind42.com/signup";
    private static final String API_END_POINT = M42Constants.BASE_URL;
    private static final String AUTHORIZE_PATH = M42Constants.AUTH_ENDPOINT;
    /**
     * Prefix that marks the OAuth redirect; any URL starting with it is handled in
     * shouldOverrideUrlLoading instead of being loaded normally.
     */
    private static final String RESP_URL = M42Constants.OAUTH_REDIRECT_URI;
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String SCOPE = M42Constants.OAUTH_SCOPE_RW;

    // UI
    @InjectView(R.id.webView)
    WebView mWebView;

    // State
    private String mCsrf;

    // Misc
    private Activity mActivity;

    // ---------------------------
    //  Life
    // ---------------------------

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for building requests and for cancelling them; cleared in onDetach.
        mActivity = activity;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.login, container, false);

        ButterKnife.inject(this, rootView);

        return rootView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        super.onStart();

        M42Application application = M42Application.getInstance();
        // With a saved account the login screen is skipped: the list activity is started and the
        // host activity finished, so no web view is set up.
        if (application.hasExistingAccount()) {
            displayMindmapList();
            getActivity().finish();
        } else {
            Log.i(TAG, "No token found, trigger auth display");
            webViewAuth();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels requests tied to mActivity before the reference is dropped.
        M42HttpRequest.cancelRequests(mActivity);
        mActivity = null;
    }

    // ---------------------------
    //  Events
    // ---------------------------

    @OnClick(R.id.signUp)
    protected void signUp() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(URL_SIGNUP));
        startActivity(i);
    }

    // ---------------------------
    //  Authent to mind42 mgt
    // ---------------------------

    private void webViewAuth() {
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean res;
                // Only the redirect is intercepted; for example a redirect carrying code=abc and a
                // state equal to mCsrf triggers the token request and returns true, so the web
                // view does not load it.
                if (url.startsWith(RESP_URL)) {
                    Map<String, List<String>> queryParams = StringUtils.getQueryParams(url);
                    if (queryParams.containsKey("code")) {
                        String code = queryParams.get("code").get(0);
                        String returnedCSRF = queryParams.get("state").get(0);
                        // The state must be non-empty and equal the value sent by
                        // getAuthorizationUrl; otherwise false is returned and the web view loads
                        // the redirect URL itself with no token request.
                        if (!TextUtils.isEmpty(returnedCSRF) &&
                                returnedCSRF.equals(mCsrf)) {
                            performAccessTokenRequest(code);
                            res = true;
                        } else {
                            res = false;
                        }
                    } else {
                        // retry? Returning true keeps the WebView on the new authorization page.
                        webViewAuth();
                        res = true;
                    }
                } else {
                    res = super.shouldOverrideUrlLoading(view, url);
                }
                return res;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error aborts the load instead of proceeding.
                handler.cancel();
            }
        });
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        String url = getAuthorizationUrl();
        mWebView.loadUrl(url);
    }

    private String getAuthorizationUrl() {
        StringBuffer sb = new StringBuffer(API_END_POINT);
        sb.append(AUTHORIZE_PATH);
        // Adds the query separator only when the path lacks one, avoiding a doubled question mark.
        if (!AUTHORIZE_PATH.endsWith("?")) {
            sb.append("?");
        }
        // Set here, so each call to getAuthorizationUrl invalidates the state of any earlier
        // authorization page.
        mCsrf = StringUtils.getCSRF();
        List<NameValuePair> qparams = new ArrayList<NameValuePair>();
        qparams.add(new BasicNameValuePair("response_type", M42Constants.OAUTH_RESPONSE_TYPE));
        qparams.add(new BasicNameValuePair("client_id", CLIENT_ID));
        qparams.add(new BasicNameValuePair("redirect_uri", RESP_URL));
        qparams.add(new BasicNameValuePair("scope", SCOPE));
        qparams.add(new BasicNameValuePair("state", mCsrf));
        // The pairs are form-encoded in this order and joined with ampersands, giving
        // response_type=...&client_id=...&redirect_uri=...&scope=...&state=....
        sb.append(URLEncodedUtils.format(qparams, "UTF-8"));
        return sb.toString();
    }

    private void performAccessTokenRequest(final String code) {
        M42AccessTokenRequest request = new M42AccessTokenRequest(mActivity, code);
        request.execute(new M42HttpRequestListener<AccessTokenData>() {
            @Override
            public boolean onHttpRequestFailure(final Throwable e, final String error) {
                Log.e(TAG, "Failed access token request: " + error, e);
                // Only logs the failure; the fragment stays on the login page.
                return false;
            }

            @Override
            public void onHttpRequestSuccess(final AccessTokenData accessToken) {
                // The token is stored before the list activity starts and before loadUserInfo
                // issues its request.
                M42Application.getInstance().saveAccessTokenData(accessToken);
                // Now can start
                displayMindmapList();
                loadUserInfo();
            }
        });
    }

    // ---------------------------
    //  Display mindmap list
    // ---------------------------

    private void displayMindmapList() {
        Intent i = new Intent(getActivity(), MindmapListAndGroupActivity.class);
        startActivity(i);
    }

    // ---------------------------
    //  Load user info
    // ---------------------------

    private void loadUserInfo() {
        M42UserInfoRequest request = new M42UserInfoRequest(mActivity);
        request.execute(new M42HttpRequestListener<M42UserInfo>() {
            @Override
            public void onHttpRequestSuccess(final M42UserInfo result) {
                M42Application application = M42Application.getInstance();
                application.saveUserInfo(result);
                // The host activity is finished only once the user-info request returns, on
                // success or failure, so the login screen stays under the list until then.
                getActivity().finish();
            }

            @Override
            public boolean onHttpRequestFailure(final Throwable e, final String error) {
                Log.e(TAG, "Could not load user info", e);
                getActivity().finish();
                return false;
            }
        });
    }
}
