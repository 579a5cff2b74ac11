/*
 * Puts a new login fragment in the window content, after asking for determinate and indeterminate
 * progress window features.
 */
package com.bradetix.mind42.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.bradetix.mind42.fragment.LoginFragment;

public class LoginActivity extends FragmentActivity {

	private LoginFragment mLoginFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before any content is attached, so both requests
		// come first.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		// A recreated activity gets its fragment back from the saved state.
		if (savedInstanceState == null) {
			mLoginFragment = new LoginFragment();

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(android.R.id.content, mLoginFragment);
			ft.commit();
		}
	}
}
