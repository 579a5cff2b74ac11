/*
 * Binds the login web view into a LoginFragment and routes clicks on R.id.signUp to its signUp
 * method through a debouncing listener, which drops rapid repeat clicks. reset clears only
 * mWebView; the click listener stays on its view.
 */
package com.bradetix.mind42.fragment;

import android.view.View;
import android.webkit.WebView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.bradetix.mind42.R;

public class LoginFragment$$ViewInjector<T extends com.bradetix.mind42.fragment.LoginFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.webView, "field 'mWebView'");
    target.mWebView = finder.castView(view, R.id.webView, "field 'mWebView'");
    view = finder.findRequiredView(source, R.id.signUp, "method 'signUp'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.signUp();
      }
    });
  }

  @Override public void reset(T target) {
    target.mWebView = null;
  }
}
